/*
 * Draws editor-only previews of a cutscene in two independent modes, each tracked per editor UUID.
 * The 3D path mode spawns floating text labels at keyframes and focus points, then runs a
 * repeating task that redraws the spline as dust particles. The drone mode spawns a glowing armor
 * stand and moves it along the spline one tick at a time. It aims the stand at focus points or
 * NPCs and ends after holding on the final keyframe. Every start call first stops that editor's
 * earlier session, and stopAll and shutdown cancel the tasks and remove the spawned entities.
 */
package ru.aldaro.cutscene.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.math.SplineInterpolator;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.cutscene.model.InterpolationType;
import ru.aldaro.util.TextUtil;

public final class CutscenePreviewRenderer {

    private final AldaRoPlugin plugin;
    /**
     * Spawned labels are tagged "preview_marker" and drones "preview_drone" under this key, and
     * all of them are non-persistent, so they are never saved with the chunk.
     */
    private final NamespacedKey tempEntityKey;

    /**
     * Mutable playback cursor for one drone. segmentIndex is the keyframe whose outgoing segment
     * is playing and tickInSegment is the tick count into it. elapsedTicks starts at the start
     * keyframe's cutscene time, counts every tick and drives focus-point timing as elapsedTicks /
     * 20 seconds. task is assigned after the session is already in droneSessions.
     */
    private static final class DroneSession {

        final ArmorStand drone;

        final Cutscene cutscene;

        int segmentIndex;

        int tickInSegment;

        int elapsedTicks;

        BukkitTask task;

        DroneSession(ArmorStand drone, Cutscene cutscene) {
            this.drone = drone;
            this.cutscene = cutscene;
        }
    }

    /**
     * start3DPath and stop3DPath fill and empty this map together with particleTasks, but
     * is3DPathActive looks only at particleTasks.
     */
    private final Map<UUID, List<TextDisplay>> pathMarkers = new HashMap<>();

    private final Map<UUID, BukkitTask> particleTasks = new HashMap<>();

    private final Map<UUID, DroneSession> droneSessions = new HashMap<>();

    public CutscenePreviewRenderer(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.tempEntityKey = new NamespacedKey(plugin, "temp_entity");
    }

    public boolean is3DPathActive(UUID editorId) {
        return particleTasks.containsKey(editorId);
    }

    public boolean isDroneActive(UUID editorId) {
        return droneSessions.containsKey(editorId);
    }

    /**
     * The on/off state comes from particleTasks, so an earlier start on an empty cutscene, which
     * schedules no task, still counts as off.
     */
    public void toggle3DPath(Player player, Cutscene cutscene) {
        if (is3DPathActive(player.getUniqueId())) {
            stop3DPath(player.getUniqueId());
            plugin.getMessages().send(player, "cutscene.preview-3d-off");
        } else {
            start3DPath(player, cutscene);
            plugin.getMessages().send(player, "cutscene.preview-3d-on");
        }
    }

    /**
     * Label text is fixed at spawn time, so changes to keyframes or to the selection only show up
     * in the labels after this full rebuild. The particles already follow edits by themselves.
     */
    public void refresh3DPathIfActive(Player player, Cutscene cutscene) {
        if (is3DPathActive(player.getUniqueId())) {
            stop3DPath(player.getUniqueId());
            start3DPath(player, cutscene);
        }
    }

    private void start3DPath(Player player, Cutscene cutscene) {
        // Stopping first means a repeated start never leaves the old labels or task running. An
        // empty cutscene then returns with nothing registered.
        stop3DPath(player.getUniqueId());
        if (cutscene == null || cutscene.getKeyframes().isEmpty()) {
            return;
        }

        // Markers are hidden by default and shown only to the editing player
        List<TextDisplay> spawned = new ArrayList<>();
        List<CameraKeyframe> frames = cutscene.getKeyframes();
        int selected = plugin.getCutsceneEditorManager().getSelectedIndex(player.getUniqueId());
        for (int i = 0; i < frames.size(); i++) {
            Location loc = frames.get(i).getLocation();
            // Keyframes without a location or world are skipped, but the label number still comes
            // from the list index. With the second keyframe skipped, the third is still labelled
            // 3.
            if (loc == null || loc.getWorld() == null) {
                continue;
            }
            final int num = i + 1;
            final boolean isSel = i == selected;
            final double dur = frames.get(i).getDurationSeconds();
            // Keyframe labels sit 0.75 blocks above the point and focus labels 0.55 blocks above
            // theirs.
            TextDisplay marker = loc.getWorld().spawn(loc.clone().add(0, 0.75, 0), TextDisplay.class, td -> {
                td.setVisibleByDefault(false);
                td.setBillboard(Display.Billboard.CENTER);
                td.setPersistent(false);
                td.getPersistentDataContainer().set(tempEntityKey, PersistentDataType.STRING, "preview_marker");
                String markerKey = isSel ? "cutscene.preview.point-marker-selected" : "cutscene.preview.point-marker";
                td.text(TextUtil.parse(plugin.getMessages().raw(player, markerKey, "num", num, "duration", dur)));
            });
            // The label was spawned hidden from everyone, so only this call makes it visible, and
            // only to the editor.
            player.showEntity(plugin, marker);
            spawned.add(marker);
        }

        List<FocusKeyframe> fps = cutscene.getFocusPoints();
        for (int i = 0; i < fps.size(); i++) {
            FocusKeyframe fp = fps.get(i);
            Location fLoc = fp.getTargetLocation();
            if (fLoc == null || fLoc.getWorld() == null) {
                continue;
            }
            final int fNum = i + 1;
            final double fTime = fp.getTimeSeconds();
            TextDisplay fMarker = fLoc.getWorld().spawn(fLoc.clone().add(0, 0.55, 0), TextDisplay.class, td -> {
                td.setVisibleByDefault(false);
                td.setBillboard(Display.Billboard.CENTER);
                td.setPersistent(false);
                td.getPersistentDataContainer().set(tempEntityKey, PersistentDataType.STRING, "preview_marker");
                td.text(TextUtil.parse(plugin.getMessages().raw(player, "cutscene.preview.focus-marker",
                        "num", fNum, "time", fTime)));
            });
            player.showEntity(plugin, fMarker);
            spawned.add(fMarker);
        }
        pathMarkers.put(player.getUniqueId(), spawned);

        // The redraw interval comes from config, defaults to 10 ticks and is raised to at least 4
        // ticks.
        long interval = Math.max(4L, plugin.getConfig().getLong("cutscene.preview-particle-interval-ticks", 10L));
        // The timer fires at once and then every interval. Each run reads the editor's currently
        // edited cutscene rather than the captured one, so particles follow later edits. It stops
        // itself when the editor goes offline or stops editing.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                stop3DPath(player.getUniqueId());
                return;
            }
            Cutscene active = plugin.getCutsceneEditorManager().getEditingCutscene(player.getUniqueId());
            if (active == null) {
                stop3DPath(player.getUniqueId());
                return;
            }
            drawSplineParticles(player, active);
        }, 0L, interval);
        particleTasks.put(player.getUniqueId(), task);
    }

    /**
     * Draws one node puff per keyframe, larger and cyan for the selected index, then path samples
     * for each segment that has a following keyframe and is not an INSTANT_CUT. Only keyframes in
     * the player's current world are drawn, and focus targets come last.
     */
    private void drawSplineParticles(Player player, Cutscene cs) {
        List<CameraKeyframe> frames = cs.getKeyframes();
        if (frames.isEmpty()) {
            return;
        }
        int selected = plugin.getCutsceneEditorManager().getSelectedIndex(player.getUniqueId());
        Particle.DustOptions pathDust = new Particle.DustOptions(Color.fromRGB(255, 200, 40), 1.0f);
        Particle.DustOptions nodeDust = new Particle.DustOptions(Color.fromRGB(0, 230, 120), 1.5f);
        Particle.DustOptions selDust = new Particle.DustOptions(Color.fromRGB(80, 255, 255), 1.9f);

        for (int i = 0; i < frames.size(); i++) {
            Location l = frames.get(i).getLocation();
            if (l == null || !l.getWorld().equals(player.getWorld())) {
                continue;
            }
            player.spawnParticle(Particle.DUST, l, 2, 0.05, 0.05, 0.05, 0,
                    i == selected ? selDust : nodeDust);
            // Sample the spline between this keyframe and the next one
            if (i < frames.size() - 1 && frames.get(i).getInterpolation() != InterpolationType.INSTANT_CUT) {
                // s runs from 1 to 13, so t goes from 1/14 (about 0.07) to 13/14 (about 0.93). The
                // endpoints are left out because the node puffs already mark them.
                int steps = 14;
                for (int s = 1; s < steps; s++) {
                    double t = (double) s / steps;
                    SplineInterpolator.Pose pose =
                            SplineInterpolator.interpolatePose(frames, i, t, null);
                    player.spawnParticle(Particle.DUST, pose.toLocation(player.getWorld()), 1, 0, 0, 0, 0, pathDust);
                }
            }
        }

        Particle.DustOptions focusDust = new Particle.DustOptions(Color.fromRGB(220, 80, 255), 1.6f);
        for (FocusKeyframe fp : cs.getFocusPoints()) {
            Location fl = fp.getTargetLocation();
            if (fl == null || !fl.getWorld().equals(player.getWorld())) {
                continue;
            }
            player.spawnParticle(Particle.DUST, fl, 3, 0.08, 0.08, 0.08, 0, focusDust);
        }
    }

    /**
     * Does nothing when the editor has no entries. Labels already removed by the server fail
     * isValid and are skipped.
     */
    public void stop3DPath(UUID editorId) {
        BukkitTask task = particleTasks.remove(editorId);
        if (task != null) {
            task.cancel();
        }
        List<TextDisplay> markers = pathMarkers.remove(editorId);
        if (markers != null) {
            for (TextDisplay td : markers) {
                if (td != null && td.isValid()) {
                    td.remove();
                }
            }
        }
    }

    public void startDronePreview(Player editor, Cutscene cutscene, int startIndex) {
        stopDronePreview(editor.getUniqueId(), false);
        List<CameraKeyframe> frames = cutscene.getKeyframes();
        if (frames.isEmpty()) {
            plugin.getMessages().send(editor, "cutscene.no-points");
            return;
        }
        // The index is clamped to the list. With 5 keyframes, 9 becomes 4 and -2 becomes 0.
        // Starting at the last index goes straight into the hold phase.
        int idx = Math.max(0, Math.min(frames.size() - 1, startIndex));
        final Location startLoc = frames.get(idx).getLocation();
        if (startLoc == null || startLoc.getWorld() == null) {
            plugin.getMessages().send(editor, "cutscene.no-points");
            return;
        }
        // Spawns 1.4 blocks below the keyframe, and the first tick moves the stand to the pose's
        // 1.5-block offset.
        ArmorStand drone = startLoc.getWorld().spawn(startLoc.clone().subtract(0, 1.4, 0), ArmorStand.class, stand -> {
            stand.setGravity(false);
            stand.setInvulnerable(true);
            stand.setSilent(true);
            stand.setPersistent(false);
            stand.setBasePlate(false);
            stand.setArms(true);
            stand.setGlowing(true);
            stand.customName(TextUtil.parse(plugin.getMessages().raw(editor, "cutscene.preview.drone-name")));
            stand.setCustomNameVisible(true);
            stand.getEquipment().setHelmet(new ItemStack(Material.OBSERVER));
            stand.getEquipment().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
            stand.getPersistentDataContainer().set(tempEntityKey, PersistentDataType.STRING, "preview_drone");
        });

        DroneSession session = new DroneSession(drone, cutscene);
        session.segmentIndex = idx;
        session.elapsedTicks = cutscene.getTicksBefore(idx);
        droneSessions.put(editor.getUniqueId(), session);
        plugin.getMessages().send(editor, "cutscene.drone-started");

        // Starts after one tick and runs every tick. Keyframes are re-read each tick, so edits to
        // the same Cutscene object take effect during playback.
        session.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            List<CameraKeyframe> kfList = cutscene.getKeyframes();
            // A cutscene whose keyframes were all deleted meanwhile has nothing left to fly.
            if (!editor.isOnline() || !drone.isValid() || kfList.isEmpty()) {
                stopDronePreview(editor.getUniqueId(), false);
                return;
            }
            session.elapsedTicks++;

            // Past the last segment: hold on the final keyframe, then finish
            if (session.segmentIndex >= kfList.size() - 1) {
                CameraKeyframe last = kfList.getLast();
                int hold = last.getPauseTicks() > 0 ? last.getPauseTicks() : last.getDurationTicks();
                if (session.tickInSegment >= hold) {
                    stopDronePreview(editor.getUniqueId(), true);
                    return;
                }
                positionDrone(editor, session, drone, kfList, kfList.size() - 1, 0.0, last);
                session.tickInSegment++;
                return;
            }

            CameraKeyframe current = kfList.get(session.segmentIndex);
            // A cut segment is skipped in a single tick without moving the drone, so the next tick
            // jumps it to the next keyframe.
            if (current.getInterpolation() == InterpolationType.INSTANT_CUT) {
                session.segmentIndex++;
                session.tickInSegment = 0;
                return;
            }
            int durationTicks = current.getDurationTicks();
            // Example: durationTicks 40 at tick 10 gives 0.25. The clamp keeps the final tick at
            // 1.0.
            double rawT = Math.min(1.0, (double) session.tickInSegment / durationTicks);
            positionDrone(editor, session, drone, kfList, session.segmentIndex, rawT, current);

            // Overall progress across segments. For segment index 2 at rawT 0.5 with 5 keyframes,
            // (2 + 0.5) / 4 = 0.625, shown as 63 percent.
            double progress = (session.segmentIndex + rawT) / Math.max(1, kfList.size() - 1);
            editor.sendActionBar(TextUtil.parse(plugin.getMessages().raw(editor, "cutscene.preview.drone-actionbar",
                    "index", session.segmentIndex + 1, "total", kfList.size(),
                    "percent", (int) Math.round(progress * 100))));

            session.tickInSegment++;
            // The check is > rather than >=, so a 40-tick segment is drawn for ticks 0 through 40,
            // 41 ticks in all, and the last one sits on the next keyframe.
            if (session.tickInSegment > durationTicks) {
                session.segmentIndex++;
                session.tickInSegment = 0;
            }
        }, 1L, 1L);
    }

    /**
     * Look target priority is first an active focus point at the current playback second, then the
     * frame's look-at NPC, then none. NPC targets are taken at 1.62 blocks above the entity's
     * location. With null, interpolatePose picks the orientation from the keyframes alone.
     */
    private void positionDrone(Player editor, DroneSession session, ArmorStand drone,
                               List<CameraKeyframe> frames, int seg, double rawT, CameraKeyframe activeFrame) {
        // Focus points take priority over the keyframe's own NPC look-at target
        Location lookOverride = SplineInterpolator.resolveFocusTarget(
                session.cutscene.getFocusPoints(),
                session.elapsedTicks / 20.0,
                npcId -> {
                    Entity npcEntity = plugin.getNpcManager().getPrimaryEntity(npcId);
                    return npcEntity != null && npcEntity.isValid()
                            ? npcEntity.getLocation().clone().add(0, 1.62, 0) : null;
                });
        if (lookOverride == null && activeFrame.getLookAtNpcId() != null
                && !activeFrame.getLookAtNpcId().isBlank()) {
            Entity lookEntity = plugin.getNpcManager().getPrimaryEntity(activeFrame.getLookAtNpcId());
            if (lookEntity != null && lookEntity.isValid()) {
                lookOverride = lookEntity.getLocation().clone().add(0, 1.62, 0);
            }
        }
        SplineInterpolator.Pose pose = SplineInterpolator.interpolatePose(frames, seg, rawT, lookOverride);
        World world = drone.getWorld();
        Location eyeLoc = pose.toLocation(world);
        // Offset the stand so its head sits at the camera position
        drone.teleport(eyeLoc.clone().subtract(0, 1.5, 0));
        drone.setHeadPose(new EulerAngle(Math.toRadians(pose.pitch()), 0, 0));

        // The END_ROD puff goes to every player in the world, while the view ray below goes only
        // to the editor.
        world.spawnParticle(Particle.END_ROD, eyeLoc, 1, 0.02, 0.02, 0.02, 0);

        // Short ray showing the camera's view direction
        Vector dir = eyeLoc.getDirection().normalize();
        Particle.DustOptions rayDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 0.8f);
        for (int d = 1; d <= 3; d++) {
            Location rayPoint = eyeLoc.clone().add(dir.clone().multiply(d * 0.85));
            editor.spawnParticle(Particle.DUST, rayPoint, 1, 0, 0, 0, 0, rayDust);
        }
    }

    /**
     * Only the end of the hold phase passes notify=true. Other stops are silent, and the player is
     * looked up by id because they may already be offline.
     */
    public void stopDronePreview(UUID editorId, boolean notify) {
        DroneSession session = droneSessions.remove(editorId);
        if (session == null) {
            return;
        }
        if (session.task != null) {
            session.task.cancel();
        }
        if (session.drone != null && session.drone.isValid()) {
            session.drone.remove();
        }
        if (notify) {
            Player p = Bukkit.getPlayer(editorId);
            if (p != null) {
                plugin.getMessages().send(p, "cutscene.drone-stopped");
            }
        }
    }

    public void stopAll(UUID editorId) {
        stop3DPath(editorId);
        stopDronePreview(editorId, false);
    }

    /**
     * Iterates over copies of the key sets because each stop call removes its entry from the map
     * being walked.
     */
    public void shutdown() {
        for (UUID id : List.copyOf(particleTasks.keySet())) {
            stop3DPath(id);
        }
        for (UUID id : List.copyOf(droneSessions.keySet())) {
            stopDronePreview(id, false);
        }
    }
}
