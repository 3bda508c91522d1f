/*
 * Runs a cutscene for one player by putting them in spectator mode and tying their view to an
 * invisible marker armor stand that is moved every tick along the keyframes. play saves the
 * player's state both on the session and as a database recovery snapshot, spawns the camera,
 * applies visibility, time, weather and fade, fires the first keyframe's events and starts a
 * per-tick task. tickSession advances the segment, pause and tick counters kept on the
 * CutsceneSession, moves the camera through updateCameraPose and fires each keyframe's events when
 * that frame is reached. stop undoes everything and is the single exit path, while stopAllSync and
 * recoverIfNeeded cover server shutdown and sessions that never reached stop.
 */
package ru.aldaro.cutscene.manager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.math.SplineInterpolator;
import ru.aldaro.cutscene.model.ActorAction;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.CutsceneSession;
import ru.aldaro.cutscene.model.EndLocationMode;
import ru.aldaro.cutscene.model.FadeMode;
import ru.aldaro.cutscene.model.InterpolationType;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.storage.PlayerDatabase;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

/**
 * Выполняет кат-сцены через спектаторную камеру с плавным сплайновым движением.
 *
 * Ключевые возможности:
 *  - Плавное движение камеры по сплайну
 *  - Настраиваемые time-to-next в каждой точке
 *  - Постоянный обзор фокуса (look-at точка на весь путь, NPC/LOCATION)
 *  - Пауза в ключевых кадрах (waypoint pause)
 *  - События на каждом ключевом кадре (title, subtitle, actionbar, chat, sound,
 *    particle, команды, действия с акторами)
 *  - Boss bar с прогрессом
 *  - Локальное время/погода
 *  - Скрытие других игроков
 *  - Гарантированное восстановление при сбоях
 */
public final class CutscenePlayer {

    /**
     * Value written under tempEntityKey on every spawned camera; stopAllSync removes any entity
     * carrying that key, whatever value it holds.
     */
    public static final String CAMERA_PDC_VALUE = "camera";

    private final AldaRoPlugin plugin;
    /**
     * PDC key that marks entities spawned by this class so that leftovers can be found and removed
     * later.
     */
    private final NamespacedKey tempEntityKey;
    /**
     * Holds at most one session per player UUID; an entry exists from play until stop removes it.
     */
    private final Map<UUID, CutsceneSession> activeSessions = new HashMap<>();

    public CutscenePlayer(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.tempEntityKey = new NamespacedKey(plugin, "temp_entity");
    }

    public boolean isPlaying(UUID playerUuid) {
        return activeSessions.containsKey(playerUuid);
    }

    /**
     * Returns null when the player has no running cutscene.
     */
    public CutsceneSession getSession(UUID playerUuid) {
        return activeSessions.get(playerUuid);
    }

    public boolean play(Player player, Cutscene cutscene) {
        // Starts at the first keyframe with no completion callback.
        return play(player, cutscene, 0, null);
    }

    /**
     * Returns false without touching the player when they are offline, the cutscene has no
     * keyframes or the start frame has no usable world; onFinish runs only when playback completes
     * normally.
     */
    public boolean play(Player player, Cutscene cutscene, int startKeyframe, Runnable onFinish) {
        if (player == null || !player.isOnline() || cutscene == null) {
            return false;
        }
        List<CameraKeyframe> frames = cutscene.getKeyframes();
        if (frames.isEmpty()) {
            plugin.getMessages().send(player, "cutscene.no-points");
            return false;
        }
        // Clamps the requested start into the keyframe range: with 5 frames, 9 becomes 4 and -3
        // becomes 0.
        int startIdx = Math.max(0, Math.min(frames.size() - 1, startKeyframe));
        if (frames.get(startIdx).getLocation() == null || frames.get(startIdx).getLocation().getWorld() == null) {
            plugin.getMessages().send(player, "cutscene.no-points");
            return false;
        }
        // Any running session is stopped first, so the state captured below is the player's real
        // state and not the previous cutscene's spectator state.
        if (isPlaying(player.getUniqueId())) {
            stop(player, false, false);
        }

        Location savedLoc = player.getLocation().clone();
        GameMode savedGm = player.getGameMode();
        boolean savedAllowFlight = player.getAllowFlight();
        boolean savedFlying = player.isFlying();
        // Persisted before anything is changed, so recoverIfNeeded can restore the player if the
        // server goes down before stop runs; stop deletes it again.
        plugin.getDatabase().saveRecoverySnapshot(player.getUniqueId(),
                savedLoc, savedGm, savedAllowFlight, savedFlying);

        Location startLoc = frames.get(startIdx).getLocation().clone();
        // Marker, invisible, gravity-free, silent and non-persistent so it is never saved with the
        // chunk; the PDC tag lets stopAllSync find cameras left in the world.
        ArmorStand camera = startLoc.getWorld().spawn(startLoc, ArmorStand.class, stand -> {
            stand.setMarker(true);
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setInvulnerable(true);
            stand.setSilent(true);
            stand.setPersistent(false);
            stand.getPersistentDataContainer().set(tempEntityKey, PersistentDataType.STRING, CAMERA_PDC_VALUE);
        });

        BossBar bossBar = null;
        // The boss bar is created only for a non-blank title and starts empty; tickSession fills
        // it as the camera moves.
        if (cutscene.getBossBarTitle() != null && !cutscene.getBossBarTitle().isBlank()) {
            String resolved = plugin.getPlaceholderResolver().resolve(
                    player, cutscene.getBossBarTitle(),
                    Map.of("cutscene_name", cutscene.getDisplayName()));
            bossBar = BossBar.bossBar(
                    TextUtil.parse(resolved),
                    0f,
                    BossBar.Color.YELLOW,
                    BossBar.Overlay.PROGRESS);
            player.showBossBar(bossBar);
        }

        CutsceneSession session = new CutsceneSession(
                player.getUniqueId(), cutscene, savedLoc,
                savedGm, savedAllowFlight, savedFlying,
                camera, bossBar, startIdx, onFinish);
        session.setElapsedTicks(cutscene.getTicksBefore(startIdx));
        // Registered before the player's state is changed, so a stop call from any later point
        // finds the session and can undo it.
        activeSessions.put(player.getUniqueId(), session);

        // Only players online right now are hidden; each one is recorded so stop can show them
        // again.
        if (cutscene.isHideOtherPlayers()) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.getUniqueId().equals(player.getUniqueId())) {
                    player.hidePlayer(plugin, other);
                    session.getHiddenPlayers().add(other.getUniqueId());
                }
            }
        }

        // A negative local time leaves the player's clock alone; relative=false pins the player to
        // that fixed time.
        if (cutscene.getLocalTime() >= 0) {
            player.setPlayerTime(cutscene.getLocalTime(), false);
        }
        // Any weather value other than CLEAR or DOWNFALL, compared case-insensitively, leaves the
        // weather unchanged.
        if ("CLEAR".equalsIgnoreCase(cutscene.getLocalWeather())) {
            player.setPlayerWeather(WeatherType.CLEAR);
        } else if ("DOWNFALL".equalsIgnoreCase(cutscene.getLocalWeather())) {
            player.setPlayerWeather(WeatherType.DOWNFALL);
        }

        // Fade-in lasts 25 ticks.
        applyFade(player, cutscene.getFadeInMode(), 25);

        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(startLoc);
        // Attaching the view to the camera is deferred one tick after the game-mode switch and
        // teleport; the guard keeps a session that ended in between from reattaching.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!session.isFinished() && player.isOnline() && camera.isValid()) {
                player.setSpectatorTarget(camera);
            }
        }, 1L);

        if (cutscene.isAllowSkip()) {
            // A non-blank config override wins over the localized message.
            String override = plugin.getConfig().getString("cutscene.skip-hint", "");
            String hint = (override != null && !override.isBlank())
                    ? override
                    : plugin.getMessages().raw(player, "cutscene.skip-hint");
            if (hint != null && !hint.isBlank()) {
                player.sendActionBar(TextUtil.parse(hint));
            }
        }

        // Запускаем события первого кадра
        triggerKeyframeEvents(player, cutscene, frames.get(startIdx));

        // Floored at 1 so that a single-keyframe cutscene does not divide by zero in the progress
        // calculation.
        int totalSegments = Math.max(1, frames.size() - 1);
        // Runs every tick starting on the next one, until stop cancels it.
        session.setTask(Bukkit.getScheduler().runTaskTimer(plugin,
                () -> tickSession(player, session, totalSegments), 1L, 1L));
        return true;
    }

    /**
     * Segment seg moves the camera from frame seg toward frame seg+1 over frame seg's duration;
     * reaching a frame fires its events and, if that frame has pause ticks, holds there first.
     * After the last frame the camera holds for a while and the cutscene ends normally.
     */
    private void tickSession(Player player, CutsceneSession session, int totalSegments) {
        // A player who left, a camera that vanished or a cutscene whose keyframes were all
        // deleted ends the session as not completed and without fade.
        if (session.isFinished() || !player.isOnline() || !session.getCameraEntity().isValid()
                || session.getCutscene().getKeyframes().isEmpty()) {
            stop(player, false, true);
            return;
        }

        Cutscene cs = session.getCutscene();
        List<CameraKeyframe> frames = cs.getKeyframes();
        int seg = session.getSegmentIndex();
        // Counts every tick, including pauses and holds; updateCameraPose turns it into seconds
        // for the focus timeline.
        session.setElapsedTicks(session.getElapsedTicks() + 1);

        // Final frame reached: hold it for its pause ticks, or for its duration if it has no
        // pause, then finish. With 20 hold ticks the pose is set on counter values 0 through 19
        // and stop runs at 20, while the boss bar shows full.
        if (seg >= frames.size() - 1) {
            CameraKeyframe last = frames.getLast();
            int holdTicks = last.getPauseTicks() > 0 ? last.getPauseTicks() : last.getDurationTicks();
            if (session.getTickInSegment() >= holdTicks) {
                stop(player, true, false);
                return;
            }
            updateCameraPose(player, session, frames, frames.size() - 1, 0, last);
            updateBossBar(session, 1f);
            session.setTickInSegment(session.getTickInSegment() + 1);
            return;
        }

        CameraKeyframe current = frames.get(seg);

        // Фаза паузы на ключевом кадре
        if (session.isPausingAtWaypoint()) {
            // While pausing, the camera stays at rawT 0 of this segment; once the pause count is
            // used up the counter resets and motion starts in the same tick.
            if (session.getTickInSegment() < current.getPauseTicks()) {
                updateCameraPose(player, session, frames, seg, 0, current);
                session.setTickInSegment(session.getTickInSegment() + 1);
                return;
            }
            session.setPausingAtWaypoint(false);
            session.setTickInSegment(0);
        }

        // An instant cut skips motion entirely: the next frame becomes current within one tick,
        // its events fire and the camera jumps straight to it.
        if (current.getInterpolation() == InterpolationType.INSTANT_CUT) {
            int nextSeg = seg + 1;
            session.setSegmentIndex(nextSeg);
            session.setTickInSegment(0);
            // Проверяем, нужна ли пауза перед следующим прыжком
            session.setPausingAtWaypoint(frames.get(nextSeg).getPauseTicks() > 0);
            triggerKeyframeEvents(player, cs, frames.get(nextSeg));
            updateCameraPose(player, session, frames, nextSeg, 0, frames.get(nextSeg));
            return;
        }

        int durationTicks = current.getDurationTicks();
        // Fraction of the segment done, clamped to 1. With a 40-tick duration, rawT runs 0, 0.025,
        // and so on up to 1.0 over counter values 0 to 40.
        double rawT = Math.min(1.0, (double) session.getTickInSegment() / durationTicks);

        updateCameraPose(player, session, frames, seg, rawT, current);

        // Overall progress is whole segments plus the fraction of the current one: seg 1 at rawT
        // 0.5 out of 4 segments gives 1.5 / 4 = 0.375.
        float overall = (float) Math.min(1.0, (seg + rawT) / totalSegments);
        updateBossBar(session, overall);

        session.setTickInSegment(session.getTickInSegment() + 1);
        // Strictly greater, so the tick at rawT 1.0 is drawn before advancing; a 40-tick segment
        // therefore takes 41 ticks.
        if (session.getTickInSegment() > durationTicks) {
            int nextSeg = seg + 1;
            session.setSegmentIndex(nextSeg);
            session.setTickInSegment(0);
            // The pause flag comes from the frame just reached, so the pausing branch holds there
            // on the following ticks; for the last frame the hold branch uses the counter instead.
            session.setPausingAtWaypoint(frames.get(nextSeg).getPauseTicks() > 0);
            triggerKeyframeEvents(player, cs, frames.get(nextSeg));
        }
    }

    /**
     * Look-at priority is the cutscene's focus timeline first, then the active frame's look-at
     * NPC, else no override and the interpolator uses the frames' own facing.
     */
    private void updateCameraPose(Player player, CutsceneSession session,
                                  List<CameraKeyframe> frames, int seg, double rawT,
                                  CameraKeyframe activeFrame) {
        // Время в секундах от начала кат-сцены
        double elapsedSeconds = session.getElapsedTicks() / 20.0;

        // Разрешаем look-at цель на основе таймлайна
        Location lookAtOverride = SplineInterpolator.resolveFocusTarget(
                session.getCutscene().getFocusPoints(),
                elapsedSeconds,
                npcId -> {
                    // NPC focus targets resolve to the primary entity's position raised 1.62
                    // blocks, about a standing player's eye height; a missing or invalid entity
                    // yields null.
                    Entity e = plugin.getNpcManager().getPrimaryEntity(npcId);
                    return (e != null && e.isValid())
                            ? e.getLocation().clone().add(0, 1.62, 0)
                            : null;
                });

        // Иначе смотрим на NPC, указанного в активном кадре
        if (lookAtOverride == null && activeFrame.getLookAtNpcId() != null
                && !activeFrame.getLookAtNpcId().isBlank()) {
            // Used only when the timeline gives nothing; an NPC whose entity isn't present leaves
            // lookAtOverride null.
            Entity npcEntity = plugin.getNpcManager().getPrimaryEntity(activeFrame.getLookAtNpcId());
            if (npcEntity != null && npcEntity.isValid()) {
                lookAtOverride = npcEntity.getLocation().clone().add(0, 1.62, 0);
            }
        }

        SplineInterpolator.Pose pose = SplineInterpolator.interpolatePose(
                frames, seg, rawT, lookAtOverride);
        // The pose is built in the camera entity's own world.
        session.getCameraEntity().teleport(pose.toLocation(session.getCameraEntity().getWorld()));

        // Re-attaches the view whenever the spectator target has been dropped, which also covers
        // the one-tick delay in play.
        if (player.getGameMode() == GameMode.SPECTATOR && player.getSpectatorTarget() == null) {
            player.setSpectatorTarget(session.getCameraEntity());
        }
    }

    private void updateBossBar(CutsceneSession session, float progress) {
        if (session.getBossBar() != null) {
            // Clamped to the 0 to 1 range that boss bars accept.
            session.getBossBar().progress(Math.max(0f, Math.min(1f, progress)));
        }
    }

    /** Выполняет события, привязанные к текущему ключевому кадру. */
    private void triggerKeyframeEvents(Player player, Cutscene cs, CameraKeyframe kf) {
        // Every text field is resolved with cutscene_name available as a placeholder.
        Map<String, String> ctx = Map.of("cutscene_name", cs.getDisplayName());

        // Title / Subtitle
        if (!kf.getTitle().isEmpty() || !kf.getSubtitle().isEmpty()) {
            // Shown when either part is non-empty; fade-in, stay and fade-out are stored in ticks
            // and converted at 50 ms each, so 10 ticks become 500 ms.
            String t  = plugin.getPlaceholderResolver().resolve(player, kf.getTitle(), ctx);
            String st = plugin.getPlaceholderResolver().resolve(player, kf.getSubtitle(), ctx);
            player.showTitle(Title.title(
                    TextUtil.parse(t),
                    TextUtil.parse(st),
                    Title.Times.times(
                            Duration.ofMillis(kf.getTitleFadeIn()  * 50L),
                            Duration.ofMillis(kf.getTitleStay()    * 50L),
                            Duration.ofMillis(kf.getTitleFadeOut() * 50L))));
        }

        // Action bar
        if (!kf.getActionBar().isEmpty()) {
            player.sendActionBar(TextUtil.parse(
                    plugin.getPlaceholderResolver().resolve(player, kf.getActionBar(), ctx)));
        }

        // Чат
        if (!kf.getChatMessage().isEmpty()) {
            player.sendMessage(TextUtil.parse(
                    plugin.getPlaceholderResolver().resolve(player, kf.getChatMessage(), ctx)));
        }

        // Звук
        if (!kf.getSound().isEmpty()) {
            SoundUtil.play(player, kf.getSound(), kf.getSoundVolume(), kf.getSoundPitch());
        }

        // Частицы
        if (!kf.getParticle().isEmpty() && kf.getLocation() != null && kf.getLocation().getWorld() != null) {
            // Particles spawn at the keyframe's location for this player only, spread 0.4 on each
            // axis with extra 0.02; an unknown particle name is silently ignored.
            try {
                Particle p = Particle.valueOf(kf.getParticle().trim().toUpperCase());
                player.spawnParticle(p, kf.getLocation(), kf.getParticleCount(),
                        0.4, 0.4, 0.4, 0.02);
            } catch (IllegalArgumentException ignored) {}
        }

        // Команды
        for (String cmd : kf.getCommands()) {
            if (cmd == null || cmd.isBlank()) continue;
            // Placeholders are resolved before the prefix check. A "player:" prefix runs the rest
            // as the viewer's own command; anything else runs from the console with one leading
            // slash removed, so "/say hi" dispatches "say hi".
            String resolved = plugin.getPlaceholderResolver().resolve(player, cmd, ctx);
            if (resolved.startsWith("player:")) {
                player.performCommand(resolved.substring("player:".length()).trim());
            } else {
                String clean = resolved.startsWith("/") ? resolved.substring(1) : resolved;
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), clean);
            }
        }

        // Действия с акторами
        for (ActorAction action : kf.getActorActions()) {
            // Actor actions run in list order, after the text, sound, particle and command events
            // of the same frame.
            executeActorAction(player, action);
        }
    }

    /**
     * Blank or unknown NPC ids are ignored, and WALK, TELEPORT and LOOK_AT do nothing without a
     * target location.
     */
    private void executeActorAction(Player viewer, ActorAction action) {
        if (action.getNpcId() == null || action.getNpcId().isBlank()) return;
        NpcData npc = plugin.getNpcManager().get(action.getNpcId());
        if (npc == null) return;
        switch (action.getActionType()) {
            case WALK -> {
                if (action.getTargetLocation() != null) {
                    plugin.getNpcMovementController()
                            .walkOnceTo(npc.getId(), action.getTargetLocation(), action.getSpeed());
                }
            }
            case TELEPORT -> {
                if (action.getTargetLocation() != null) {
                    plugin.getNpcManager().teleportRuntime(npc.getId(), action.getTargetLocation());
                }
            }
            case LOOK_AT -> {
                if (action.getTargetLocation() != null) {
                    plugin.getNpcManager().lookAt(npc.getId(), action.getTargetLocation());
                }
            }
            case POSE -> {
                try {
                    // The argument is matched to an NpcPoseMode by name after trimming and
                    // upper-casing; an unknown name skips the pose.
                    NpcPoseMode mode = NpcPoseMode.valueOf(action.getArgument().trim().toUpperCase());
                    plugin.getNpcManager().applyTemporaryPose(npc.getId(), mode);
                } catch (IllegalArgumentException ignored) {}
            }
            case SAY -> {
                if (!action.getArgument().isBlank()) {
                    // The line goes only to the viewer, prefixed by the NPC's display name; the
                    // npc placeholder gets that name with MiniMessage tags stripped.
                    String msg = plugin.getPlaceholderResolver().resolve(
                            viewer, action.getArgument(),
                            Map.of("npc", TextUtil.stripMiniMessage(npc.getDisplayName())));
                    viewer.sendMessage(TextUtil.parse(
                            npc.getDisplayName() + " <dark_gray>» <white>" + msg));
                }
            }
            case SWING -> plugin.getNpcManager().swingHand(npc.getId());
            default -> {
            }
        }
    }

    /**
     * Single teardown path: the session is removed from the map before anything else, so a
     * repeated or nested call returns at once. completedNormally chooses the end location, records
     * the watch and runs the callback; skipFade suppresses the 20-tick fade-out.
     */
    public void stop(Player player, boolean completedNormally, boolean skipFade) {
        if (player == null) return;
        CutsceneSession session = activeSessions.remove(player.getUniqueId());
        if (session == null || session.isFinished()) return;
        session.setFinished(true);

        // The task is cancelled first so no further tick moves or reattaches the camera, and the
        // spectator target is cleared before the camera entity is removed.
        if (session.getTask() != null) session.getTask().cancel();
        if (session.getBossBar() != null) player.hideBossBar(session.getBossBar());

        if (player.getSpectatorTarget() != null
                && player.getSpectatorTarget().equals(session.getCameraEntity())) {
            player.setSpectatorTarget(null);
        }
        if (session.getCameraEntity() != null && session.getCameraEntity().isValid()) {
            session.getCameraEntity().remove();
        }
        // Only previously hidden players who are still online are shown again.
        for (UUID hiddenId : session.getHiddenPlayers()) {
            Player other = Bukkit.getPlayer(hiddenId);
            if (other != null && other.isOnline()) player.showPlayer(plugin, other);
        }

        player.resetPlayerTime();
        player.resetPlayerWeather();

        if (!skipFade) {
            applyFade(player, session.getCutscene().getFadeOutMode(), 20);
        }

        // Game mode is restored before the flight flags so the switch does not override them;
        // setFlying is called only when flight is allowed, since Bukkit rejects flying without it.
        player.setGameMode(session.getSavedGameMode());
        player.setAllowFlight(session.isSavedAllowFlight());
        if (session.isSavedAllowFlight()) {
            player.setFlying(session.isSavedFlying());
        }

        // Skipped or aborted cutscenes return the player to the saved location; normal completion
        // may use the custom end location or the last keyframe, falling back to the saved one when
        // those lack a world or location.
        Location destination = session.getSavedLocation();
        if (completedNormally) {
            Cutscene cs = session.getCutscene();
            if (cs.getEndLocationMode() == EndLocationMode.CUSTOM_LOCATION
                    && cs.getEndLocation() != null
                    && cs.getEndLocation().getWorld() != null) {
                destination = cs.getEndLocation();
            } else if (cs.getEndLocationMode() == EndLocationMode.LAST_KEYFRAME
                    && !cs.getKeyframes().isEmpty()
                    && cs.getKeyframes().getLast().getLocation() != null) {
                destination = cs.getKeyframes().getLast().getLocation();
            }
        }
        if (destination != null && destination.getWorld() != null) {
            player.teleport(destination);
        }

        // The recovery snapshot is dropped once the player is restored; on completion the watch is
        // then stored in the database and reported to the quest manager.
        plugin.getDatabase().deleteRecoverySnapshot(player.getUniqueId());
        if (completedNormally) {
            plugin.getDatabase().markCutsceneWatched(player.getUniqueId(), session.getCutscene().getId());
            plugin.getQuestManager().onCutsceneWatched(player, session.getCutscene().getId());
        } else {
            plugin.getMessages().send(player, completedNormally ? "cutscene.stopped" : "cutscene.skipped");
        }

        // The callback runs last, after the player is fully restored, and only on normal
        // completion.
        if (session.getOnFinishCallback() != null && completedNormally) {
            session.getOnFinishCallback().run();
        }
    }

    /**
     * Stops every session whose player is still found, without fade, iterating a copy because stop
     * removes entries, then clears the map to drop the rest. Finally removes every tagged entity
     * in every loaded world, including cameras left from earlier runs.
     */
    public void stopAllSync() {
        for (UUID uuid : List.copyOf(activeSessions.keySet())) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) stop(p, false, true);
        }
        activeSessions.clear();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(tempEntityKey, PersistentDataType.STRING)) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * A snapshot present at this point means a cutscene never reached stop. The player goes back
     * to the saved position only if its world is loaded, an unreadable game mode falls back to
     * SURVIVAL, and flight, time and weather are restored before the snapshot is deleted
     * synchronously.
     */
    public void recoverIfNeeded(Player player) {
        PlayerDatabase.RecoverySnapshot snap = plugin.getDatabase().loadRecoverySnapshot(player.getUniqueId());
        if (snap == null) return;

        World world = Bukkit.getWorld(snap.world());
        if (world != null) {
            player.teleport(new Location(world, snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch()));
        }
        try {
            player.setGameMode(GameMode.valueOf(snap.gameMode()));
        } catch (IllegalArgumentException ex) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        player.setAllowFlight(snap.allowFlight());
        if (snap.allowFlight()) player.setFlying(snap.flying());
        player.resetPlayerTime();
        player.resetPlayerWeather();
        plugin.getDatabase().deleteRecoverySnapshotSync(player.getUniqueId());
        plugin.getMessages().send(player, "cutscene.recovered");
    }

    /**
     * NONE or null applies nothing; DARKNESS uses the darkness effect and every other mode
     * blindness, at amplifier 0 with no particles or icon.
     */
    private static void applyFade(Player player, FadeMode mode, int ticks) {
        if (mode == null || mode == FadeMode.NONE) return;
        PotionEffectType type = mode == FadeMode.DARKNESS
                ? PotionEffectType.DARKNESS
                : PotionEffectType.BLINDNESS;
        player.addPotionEffect(new PotionEffect(type, ticks, 0, false, false, false));
    }
}
