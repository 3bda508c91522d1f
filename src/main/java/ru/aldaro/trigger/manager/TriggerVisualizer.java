/*
 * Shows each player an in-world preview of trigger regions. The start method spawns per-player
 * text labels above each trigger's teleport location. It also schedules a repeating task that
 * redraws particle outlines every 10 ticks. Three maps keyed by player UUID hold the target
 * filter, the repeating task and the spawned labels; stop clears all three together, while
 * isActive reads only the task map. Because start always calls stop first, restarting never leaves
 * a second task or stale labels behind, and shutdown stops every player.
 */
package ru.aldaro.trigger.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.util.TextUtil;

/**
 * Draws trigger bounds (particle outlines) and floating name labels for
 * players whose visualizer is active.
 */
public final class TriggerVisualizer {

    private final AldaRoPlugin plugin;
    /**
     * Written into each spawned label's persistent data under the value "trigger_label", so these
     * displays carry a recognisable marker.
     */
    private final NamespacedKey tempEntityKey;
    /** player -> targeted trigger id (or null for all) */
    private final Map<UUID, String> activeTarget = new HashMap<>();
    /**
     * The presence of an entry here is what makes a player count as active; entries are added at
     * the end of start and removed in stop.
     */
    private final Map<UUID, BukkitTask> tasks = new HashMap<>();
    /**
     * The labels spawned for each player, kept so that stop can remove exactly those entities.
     */
    private final Map<UUID, List<TextDisplay>> labels = new HashMap<>();

    public TriggerVisualizer(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.tempEntityKey = new NamespacedKey(plugin, "temp_entity");
    }

    public boolean isActive(UUID playerId) {
        return tasks.containsKey(playerId);
    }

    /**
     * When the visualizer is already on, the call turns it off and the triggerIdOrAll argument
     * plays no part.
     */
    public void toggle(Player player, String triggerIdOrAll) {
        if (isActive(player.getUniqueId())) {
            stop(player.getUniqueId());
            plugin.getMessages().send(player, "trigger.visualizer-off");
        } else {
            start(player, triggerIdOrAll);
            plugin.getMessages().send(player, "trigger.visualizer-on");
        }
    }

    /**
     * A null triggerIdOrAll shows every trigger; any other value shows only the trigger whose id
     * equals it exactly.
     */
    public void start(Player player, String triggerIdOrAll) {
        // Stopping first cancels any earlier task and removes old labels, so calling start twice
        // never doubles the particles or leaves orphaned displays.
        stop(player.getUniqueId());
        activeTarget.put(player.getUniqueId(), triggerIdOrAll);
        List<TextDisplay> spawned = new ArrayList<>();
        for (TriggerData td : plugin.getTriggerManager().getAll()) {
            if (triggerIdOrAll != null && !td.getId().equals(triggerIdOrAll)) continue;
            Location loc = td.getTeleportLocation();
            // Triggers with no teleport location, or whose location has no loaded world, get no
            // label, but the repeating task below still draws their outline.
            if (loc == null || loc.getWorld() == null) continue;
            // The label is placed 1.4 blocks above the teleport point, and the location is cloned
            // so the trigger's own stored location is not shifted by add.
            TextDisplay label = loc.getWorld().spawn(loc.clone().add(0, 1.4, 0), TextDisplay.class, disp -> {
                // The display is hidden from everyone by default and shown only to this player at
                // showEntity below; being non-persistent, it is not saved with the chunk.
                disp.setVisibleByDefault(false);
                disp.setBillboard(Display.Billboard.CENTER);
                disp.setPersistent(false);
                disp.getPersistentDataContainer().set(tempEntityKey, PersistentDataType.STRING, "trigger_label");
                disp.text(TextUtil.parse("<aqua><bold>⚡ " + td.getId() + "</bold></aqua>\n<gray>"
                        + plugin.getMessages().enumName(player, td.getShape())));
            });
            player.showEntity(plugin, label);
            spawned.add(label);
        }
        labels.put(player.getUniqueId(), spawned);

        // The task runs at once (delay 0) and then every 10 ticks. It re-reads getAll on each run,
        // so triggers added later get outlines but no label until start runs again.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // A player who went offline stops their own task on the next run, which also removes
            // their labels.
            if (!player.isOnline()) { stop(player.getUniqueId()); return; }
            String target = activeTarget.get(player.getUniqueId());
            for (TriggerData td : plugin.getTriggerManager().getAll()) {
                if (target != null && !td.getId().equals(target)) continue;
                drawTrigger(player, td);
            }
        }, 0L, 10L);
        tasks.put(player.getUniqueId(), task);
    }

    /** Restarts the visualizer with the same target if it is active. */
    public void refreshIfActive(Player player, String triggerId) {
        // The current target is read and passed in as an argument before start runs, because
        // start's call to stop removes that map entry.
        if (!isActive(player.getUniqueId())) return;
        start(player, activeTarget.get(player.getUniqueId()));
    }

    /**
     * This works for players with no visualizer as well: each remove returns null and is skipped.
     * Labels that are already invalid are not removed a second time.
     */
    public void stop(UUID playerId) {
        activeTarget.remove(playerId);
        BukkitTask t = tasks.remove(playerId);
        if (t != null) t.cancel();
        List<TextDisplay> list = labels.remove(playerId);
        if (list != null) {
            for (TextDisplay label : list) {
                if (label != null && label.isValid()) label.remove();
            }
        }
    }

    public void shutdown() {
        // The keys are copied first because stop removes entries from tasks, and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        for (UUID id : List.copyOf(tasks.keySet())) stop(id);
    }

    // -------- rendering --------

    private void drawTrigger(Player player, TriggerData td) {
        World w = player.getWorld();
        // Outlines are sent only when the player's current world name matches the trigger's world
        // name, so a player elsewhere sees nothing for that trigger.
        if (!w.getName().equals(td.getWorldName())) return;
        // Enabled triggers are drawn in a green-cyan colour and disabled ones in red, both with
        // particle size 1.2.
        Particle.DustOptions dust = new Particle.DustOptions(
                td.isEnabled() ? Color.fromRGB(0, 235, 180) : Color.fromRGB(255, 80, 80), 1.2f);

        if (td.getShape() == TriggerShape.BOX) {
            // The corners are treated as inclusive block coordinates, so 1 is added to each
            // maximum to outline the full blocks. For example, x1=5 and x2=3 give xMin 3 and xMax
            // 6, which spans three blocks.
            double xMin = Math.min(td.getX1(), td.getX2()), xMax = Math.max(td.getX1(), td.getX2()) + 1;
            double yMin = Math.min(td.getY1(), td.getY2()), yMax = Math.max(td.getY1(), td.getY2()) + 1;
            double zMin = Math.min(td.getZ1(), td.getZ2()), zMax = Math.max(td.getZ1(), td.getZ2()) + 1;
            // These twelve calls draw the cuboid's edges: four run along x, four along z and four
            // are vertical.
            drawLine(player, dust, xMin, yMin, zMin, xMax, yMin, zMin); drawLine(player, dust, xMin, yMin, zMax, xMax, yMin, zMax);
            drawLine(player, dust, xMin, yMax, zMin, xMax, yMax, zMin); drawLine(player, dust, xMin, yMax, zMax, xMax, yMax, zMax);
            drawLine(player, dust, xMin, yMin, zMin, xMin, yMin, zMax); drawLine(player, dust, xMax, yMin, zMin, xMax, yMin, zMax);
            drawLine(player, dust, xMin, yMax, zMin, xMin, yMax, zMax); drawLine(player, dust, xMax, yMax, zMin, xMax, yMax, zMax);
            drawLine(player, dust, xMin, yMin, zMin, xMin, yMax, zMin); drawLine(player, dust, xMax, yMin, zMin, xMax, yMax, zMin);
            drawLine(player, dust, xMin, yMin, zMax, xMin, yMax, zMax); drawLine(player, dust, xMax, yMin, zMax, xMax, yMax, zMax);
        } else if (td.getShape() == TriggerShape.SPHERE) {
            double r = td.getRadius();
            // There are 24 points per ring, one every 15 degrees. The first ring lies flat in the
            // XZ plane at centre height, and the second stands upright in the XY plane.
            int pts = 24;
            for (int i = 0; i < pts; i++) {
                double a = 2 * Math.PI * i / pts;
                // horizontal ring + vertical ring
                player.spawnParticle(Particle.DUST, td.getCx() + Math.cos(a) * r, td.getCy(), td.getCz() + Math.sin(a) * r, 1, 0, 0, 0, 0, dust);
                player.spawnParticle(Particle.DUST, td.getCx() + Math.cos(a) * r, td.getCy() + Math.sin(a) * r, td.getCz(), 1, 0, 0, 0, 0, dust);
            }
        } else if (td.getShape() == TriggerShape.BLOCK) {
            // The centre is floored to its block's minimum corner, for example cx -2.3 becomes -3;
            // the following lines draw the four edges of that block that run along x. Shapes with
            // no branch here, such as FIRST_JOIN, draw nothing.
            double bx = Math.floor(td.getCx()), by = Math.floor(td.getCy()), bz = Math.floor(td.getCz());
            drawLine(player, dust, bx, by, bz, bx + 1, by, bz);
            drawLine(player, dust, bx, by, bz + 1, bx + 1, by, bz + 1);
            drawLine(player, dust, bx, by + 1, bz, bx + 1, by + 1, bz);
            drawLine(player, dust, bx, by + 1, bz + 1, bx + 1, by + 1, bz + 1);
        }
    }

    private void drawLine(Player player, Particle.DustOptions dust,
                          double x1, double y1, double z1, double x2, double y2, double z2) {
        // The number of points scales at 1.5 per block of length, clamped to 2..20 steps, and both
        // ends are included. A 1-block edge gets 3 points, a 10-block edge gets 16, and a 30-block
        // edge is capped at 21. Particles go through player.spawnParticle, so only that player
        // sees them.
        double dist = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
        int steps = Math.max(2, Math.min(20, (int) (dist * 1.5)));
        for (int s = 0; s <= steps; s++) {
            double t = (double) s / steps;
            player.spawnParticle(Particle.DUST,
                    x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t,
                    1, 0, 0, 0, 0, dust);
        }
    }
}
