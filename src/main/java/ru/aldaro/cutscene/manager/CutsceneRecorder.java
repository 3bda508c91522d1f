/*
 * Records a player's movement as cutscene keyframes, one session per player UUID. Starting saves
 * the player's game mode and flight state, sets up flight or walking, captures a frame at once and
 * then one every step interval on a timer. Stopping cancels the timer and restores the saved
 * state. When saving, it pushes an undo snapshot, replaces the cutscene's keyframes with the
 * recording, saves the cutscene and rebuilds an active 3D preview.
 */
package ru.aldaro.cutscene.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.InterpolationType;
import ru.aldaro.util.TextUtil;

public final class CutsceneRecorder {

    public enum RecordMode {
        FLIGHT("Flight"),
        WALK("Walk");

        private final String displayName;

        RecordMode(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public RecordMode next() {
            return this == FLIGHT ? WALK : FLIGHT;
        }
    }

    private final AldaRoPlugin plugin;

    /**
     * The player's previous flight and game mode are read in the constructor, so the session must
     * be built before the recording mode changes them.
     */
    private static final class RecordSession {

        final Cutscene cutscene;

        final RecordMode mode;

        final double intervalSeconds;

        final boolean prevAllowFlight;

        final boolean prevFlying;

        final GameMode prevGameMode;

        final List<CameraKeyframe> recorded = new ArrayList<>();

        BukkitTask task;

        /**
         * Counts up by stepTicks per timed capture, so it is the time of the latest frame in
         * ticks.
         */
        int tickCount;

        RecordSession(Cutscene cutscene, RecordMode mode, double intervalSeconds, Player player) {
            this.cutscene = cutscene;
            this.mode = mode;
            this.intervalSeconds = intervalSeconds;
            this.prevAllowFlight = player.getAllowFlight();
            this.prevFlying = player.isFlying();
            this.prevGameMode = player.getGameMode();
        }
    }

    private final Map<UUID, RecordSession> sessions = new HashMap<>();

    public CutsceneRecorder(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isRecording(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    public void toggle(Player player, Cutscene cutscene, RecordMode mode, double intervalSeconds) {
        if (isRecording(player.getUniqueId())) {
            stopRecording(player, true);
        } else {
            startRecording(player, cutscene, mode, intervalSeconds);
        }
    }

    public void startRecording(Player player, Cutscene cutscene, RecordMode mode, double intervalSeconds) {
        if (cutscene == null) {
            plugin.getMessages().send(player, "cutscene.no-editor-selected");
            return;
        }
        // Any earlier session is ended unsaved first. That restores the player's state before the
        // new session takes its snapshot, so the snapshot holds the original state.
        stopRecording(player, false);
        // The interval is clamped to 0.2–2.0 seconds. It becomes ticks with a floor of 4: 0.2
        // gives 4, 0.33 gives round(6.6) = 7, and 2.0 gives 40. Keyframes still store
        // cleanInterval, so 0.33 s frames are actually captured every 0.35 s.
        double cleanInterval = Math.max(0.2, Math.min(2.0, intervalSeconds));
        int stepTicks = Math.max(4, (int) Math.round(cleanInterval * 20.0));

        // Session captures the player's flight/game mode state so it can be restored on stop
        RecordSession session = new RecordSession(cutscene, mode, cleanInterval, player);
        sessions.put(player.getUniqueId(), session);

        if (mode == RecordMode.FLIGHT) {
            player.setAllowFlight(true);
            player.setFlying(true);
        } else {
            // Walk mode moves spectators to creative and turns off flying. Flight permission is
            // removed only in survival and adventure, so creative players keep it.
            if (player.getGameMode() == GameMode.SPECTATOR) {
                player.setGameMode(GameMode.CREATIVE);
            }
            player.setFlying(false);
            if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
                player.setAllowFlight(false);
            }
        }

        // The first frame is the starting position at tick 0, and the timer's first capture comes
        // one step later.
        captureFrame(player, session);

        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stopRecording(player, false);
                return;
            }
            session.tickCount += stepTicks;
            captureFrame(player, session);

            double elapsed = session.tickCount / 20.0;
            player.sendActionBar(TextUtil.parse(plugin.getMessages().raw(player, "cutscene.recorder.actionbar",
                    "mode", plugin.getMessages().enumName(player, mode),
                    "interval", String.format(Locale.US, "%.2f", cleanInterval),
                    "elapsed", String.format(Locale.US, "%.1f", elapsed),
                    "count", session.recorded.size())));
        }, stepTicks, stepTicks);

        plugin.getMessages().send(player, "cutscene.recorder.started",
                "id", cutscene.getId(),
                "mode", plugin.getMessages().enumName(player, mode),
                "interval", String.format(Locale.US, "%.2f", cleanInterval));
    }

    /**
     * Each frame lasts one interval with no stop or pause and uses Catmull-Rom with linear easing,
     * so playback passes through the recorded points at about the recording pace.
     */
    private void captureFrame(Player player, RecordSession session) {
        CameraKeyframe kf = new CameraKeyframe(player.getLocation().clone(), session.intervalSeconds);
        kf.setStopAtPoint(false);
        kf.setPauseSeconds(0.0);
        kf.setInterpolation(InterpolationType.CATMULL_ROM);
        kf.setEasing(EasingType.LINEAR);
        session.recorded.add(kf);
    }

    public void stopRecording(Player player, boolean save) {
        RecordSession session = sessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        if (session.task != null) {
            session.task.cancel();
        }
        // The game mode is restored before the flight flags. Flying is only restored when flight
        // is allowed, since Bukkit rejects flying for a player who may not fly.
        player.setGameMode(session.prevGameMode);
        player.setAllowFlight(session.prevAllowFlight);
        if (session.prevAllowFlight) {
            player.setFlying(session.prevFlying);
        }

        // Recorded frames replace the cutscene's keyframes; an undo snapshot is taken first
        if (save && !session.recorded.isEmpty()) {
            plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), session.cutscene);
            session.cutscene.setKeyframes(new ArrayList<>(session.recorded));
            plugin.getCutsceneManager().save(session.cutscene);
            plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(player, session.cutscene);
            plugin.getMessages().send(player, "cutscene.recorder.stopped", "count", session.recorded.size());
        }
    }

    /**
     * Works on a copy of the keys because stopRecording removes entries. Sessions of players not
     * found online are not stopped one by one and are only dropped by clear.
     */
    public void shutdown() {
        for (UUID id : List.copyOf(sessions.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                stopRecording(p, false);
            }
        }
        sessions.clear();
    }
}
