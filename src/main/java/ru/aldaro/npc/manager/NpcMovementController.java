/*
 * Moves every NPC from one repeating scheduler task. Each run skips NPCs with no current location
 * or an unloaded chunk, then picks one behaviour per NPC in a fixed order: a one-off walk target,
 * a talk pause, sitting, then route or wander, and otherwise only turning toward players. Per-NPC
 * progress lives in MoveState objects keyed by NPC id; they are created lazily and kept until
 * resetState or stop. All walking goes through stepTowards, which moves a fixed horizontal
 * distance per run and settles the height with findWalkableY, while placement and head turning are
 * left to the NPC manager.
 */
package ru.aldaro.npc.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcMovementMode;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.npc.model.RouteLoopMode;
import ru.aldaro.util.TextUtil;

public final class NpcMovementController {
    private final AldaRoPlugin plugin;
    private final Map<String, MoveState> states = new HashMap<>();
    private BukkitTask task;

    public NpcMovementController(AldaRoPlugin plugin) { this.plugin = plugin; }

    public void start() {
        // Cancelling first keeps repeated start calls from stacking two timers, but it also wipes
        // every NPC's progress.
        stop();
        // The interval comes from config (default 2, at least 1). It is also passed to tickAll, so
        // pause counters and step distance scale with it.
        long interval = Math.max(1L, plugin.getConfig().getLong("npc.movement-tick-interval", 2L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tickAll(interval), interval, interval);
    }
    public void stop() { if (task != null) task.cancel(); task = null; states.clear(); }
    public void resetState(String npcId) { states.remove(npcId); }
    public void pauseForTalk(String npcId, Player player, int ticks) {
        MoveState st = states.computeIfAbsent(npcId, k -> new MoveState());
        // Taking the maximum means a shorter request never cuts short a longer pause already
        // running; only tickAll counts it down.
        st.talkPauseTicks = Math.max(st.talkPauseTicks, ticks);
        if (player != null) plugin.getNpcManager().lookAt(npcId, player.getEyeLocation());
    }

    public void walkOnceTo(String npcId, Location target, double speed) {
        if (target == null) return;
        MoveState st = states.computeIfAbsent(npcId, k -> new MoveState());
        // The target is cloned so later edits to the caller's Location do not move it. tickAll
        // clears it on arrival; while the NPC stands in another world the target is kept but
        // ignored.
        st.cutsceneOverrideTarget = target.clone();
        st.cutsceneOverrideSpeed = speed;
    }

    private void tickAll(long tickStep) {
        for (NpcData npc : plugin.getNpcManager().getAll()) {
            Location current = plugin.getNpcManager().getCurrentLocation(npc.getId());
            if (current == null || current.getWorld() == null || !current.isChunkLoaded()) continue;
            MoveState st = states.computeIfAbsent(npc.getId(), k -> new MoveState());
            // This branch is checked first, so a walk target beats talk pauses, sitting and
            // routes.
            if (st.cutsceneOverrideTarget != null && current.getWorld().equals(st.cutsceneOverrideTarget.getWorld())) {
                boolean arrived = stepTowards(npc, current, st.cutsceneOverrideTarget, st.cutsceneOverrideSpeed, tickStep);
                if (arrived) st.cutsceneOverrideTarget = null;
                continue;
            }
            if (st.talkPauseTicks > 0) {
                // Counters drop by the whole interval each run, so a 40-tick pause with interval 2
                // lasts 20 runs.
                st.talkPauseTicks = Math.max(0, st.talkPauseTicks - (int) tickStep);
                if (npc.isLookAtPlayer()) lookAtNearestPlayer(npc, current);
                continue;
            }
            if (npc.getPose() == NpcPoseMode.SITTING) {
                if (npc.isLookAtPlayer()) lookAtNearestPlayer(npc, current);
                continue;
            }
            if (npc.getMovementMode() == NpcMovementMode.ROUTE && !npc.getWaypoints().isEmpty()) tickRoute(npc, st, current, tickStep);
            else if (npc.getMovementMode() == NpcMovementMode.WANDER && npc.getLocation() != null) tickWander(npc, st, current, tickStep);
            else if (npc.isLookAtPlayer()) lookAtNearestPlayer(npc, current);
        }
    }

    private void tickRoute(NpcData npc, MoveState st, Location current, long tickStep) {
        List<NpcWaypoint> wps = npc.getWaypoints();
        if (wps.isEmpty() || st.routeFinished) {
            if (npc.isLookAtPlayer()) lookAtNearestPlayer(npc, current);
            return;
        }
        if (st.pauseTicks > 0) { st.pauseTicks = Math.max(0, st.pauseTicks - (int) tickStep); if (npc.isLookAtPlayer()) lookAtNearestPlayer(npc, current); return; }
        // The index is reset to 0 when it falls outside the list, for example after waypoints were
        // removed.
        if (st.waypointIndex < 0 || st.waypointIndex >= wps.size()) st.waypointIndex = 0;
        NpcWaypoint wp = wps.get(st.waypointIndex);
        Location target = wp.getLocation();
        // A waypoint with no location, or in another or an unloaded world, is skipped as if reached;
        // under ONCE, skipping the last one finishes the route.
        if (target == null || !current.getWorld().equals(target.getWorld())) { advanceWaypoint(npc, st, wps.size()); return; }
        boolean arrived = stepTowards(npc, current, target, npc.getMoveSpeed(), tickStep);
        if (arrived) {
            // Seconds become ticks at 20 per second, e.g. 1.5 s gives 30 ticks. The pause is
            // consumed before walking to the next waypoint.
            st.pauseTicks = wp.isStopAtPoint() ? (int) Math.round(wp.getPauseSeconds() * 20.0) : 0;
            if (!wp.getSayText().isEmpty()) {
                // Squared radius against distanceSquared avoids a square root per player.
                double maxDistSq = npc.getSpeechRadius() * npc.getSpeechRadius();
                for (Player near : current.getWorld().getPlayers()) {
                    if (near.getLocation().distanceSquared(current) <= maxDistSq) {
                        String txt = plugin.getPlaceholderResolver().resolve(near, wp.getSayText(), Map.of("npc", TextUtil.stripMiniMessage(npc.getDisplayName())));
                        near.sendMessage(TextUtil.parse(npc.getDisplayName() + " <dark_gray>» <white>" + txt));
                    }
                }
            }
            advanceWaypoint(npc, st, wps.size());
        }
    }

    /**
     * A single waypoint never advances. LOOP wraps (3 points: 2 → 0). PING_PONG turns at an end (3
     * points, index 2, direction 1: next is 3, so direction becomes −1 and index 1). Any other
     * mode stops at the last point and sets routeFinished, which only a new MoveState clears.
     */
    private void advanceWaypoint(NpcData npc, MoveState st, int count) {
        if (count <= 1) return;
        RouteLoopMode mode = npc.getRouteLoopMode();
        if (mode == RouteLoopMode.LOOP) st.waypointIndex = (st.waypointIndex + 1) % count;
        else if (mode == RouteLoopMode.PING_PONG) {
            int next = st.waypointIndex + st.direction;
            if (next >= count || next < 0) { st.direction = -st.direction; next = st.waypointIndex + st.direction; }
            st.waypointIndex = Math.max(0, Math.min(count - 1, next));
        } else {
            if (st.waypointIndex + 1 >= count) st.routeFinished = true; else st.waypointIndex++;
        }
    }

    /**
     * Wandering alternates two phases: a run that only picks a target, then runs that walk to it.
     */
    private void tickWander(NpcData npc, MoveState st, Location current, long tickStep) {
        if (st.pauseTicks > 0) { st.pauseTicks = Math.max(0, st.pauseTicks - (int) tickStep); if (npc.isLookAtPlayer()) lookAtNearestPlayer(npc, current); return; }
        Location home = npc.getLocation();
        if (st.wanderTarget == null) {
            double r = npc.getWanderRadius();
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            // Targets are spread around the saved home location, not the current spot, at 1 to
            // max(1.5, radius) blocks, so even a zero radius gives 1–1.5 blocks.
            double dist = ThreadLocalRandom.current().nextDouble(1.0, Math.max(1.5, r));
            double tx = home.getX() + Math.cos(angle) * dist;
            double tz = home.getZ() + Math.sin(angle) * dist;
            Location candidate = findWalkableY(home.getWorld(), tx, home.getY(), tz);
            if (candidate != null) st.wanderTarget = candidate;
            else st.pauseTicks = 40;
            return;
        }
        boolean arrived = stepTowards(npc, current, st.wanderTarget, npc.getMoveSpeed() * 0.85, tickStep);
        // The idle time after arrival is 30–89 ticks, because nextInt excludes its upper bound.
        if (arrived) { st.wanderTarget = null; st.pauseTicks = ThreadLocalRandom.current().nextInt(30, 90); }
    }

    /**
     * Only x and z count toward distance and direction. The step is 0.16 × speed × interval/2: at
     * speed 1 and interval 2 it is 0.16 blocks per run, so the pace per tick is the same for any
     * interval.
     */
    private boolean stepTowards(NpcData npc, Location current, Location target, double speedMultiplier, long tickStep) {
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double flatDist = Math.sqrt(dx*dx + dz*dz);
        double stepDist = 0.16 * speedMultiplier * (tickStep / 2.0);
        // Arrival uses the larger of 0.25 and one step, so a step longer than the remaining gap
        // snaps onto the target instead of overshooting. The snap keeps the current yaw.
        if (flatDist <= Math.max(0.25, stepDist)) {
            Location snap = target.clone();
            Location grounded = findWalkableY(current.getWorld(), snap.getX(), current.getY(), snap.getZ());
            if (grounded != null) snap.setY(grounded.getY());
            plugin.getNpcManager().moveRuntimeStep(npc.getId(), snap, current.getYaw(), 0f);
            return true;
        }
        double nx = current.getX() + (dx / flatDist) * stepDist;
        double nz = current.getZ() + (dz / flatDist) * stepDist;
        Location nextGround = findWalkableY(current.getWorld(), nx, current.getY(), nz);
        // With no floor within two blocks, the NPC keeps its current height.
        double ny = nextGround != null ? nextGround.getY() : current.getY();
        Vector dir = new Vector(dx, 0, dz);
        Location dummy = current.clone();
        // setDirection on a throwaway clone yields the yaw that faces the horizontal move. Pitch
        // is always set to 0.
        dummy.setDirection(dir);
        Location next = new Location(current.getWorld(), nx, ny, nz, dummy.getYaw(), 0f);
        plugin.getNpcManager().moveRuntimeStep(npc.getId(), next, dummy.getYaw(), 0f);
        return false;
    }

    // Looks up to two blocks above and below for a solid floor with two passable blocks on top.
    private Location findWalkableY(World world, double x, double approxY, double z) {
        // Rows are scanned from two above down to two below, so the highest match wins. The result
        // keeps the exact x and z but takes a whole-block y.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z), baseY = (int) Math.floor(approxY);
        for (int dy = 2; dy >= -2; dy--) {
            int y = baseY + dy;
            Block floor = world.getBlockAt(bx, y - 1, bz);
            Block feet = world.getBlockAt(bx, y, bz);
            Block head = world.getBlockAt(bx, y + 1, bz);
            if (floor.getType().isSolid() && feet.isPassable() && head.isPassable()) return new Location(world, x, y, z);
        }
        return null;
    }

    private void lookAtNearestPlayer(NpcData npc, Location current) {
        double maxDistSq = npc.getLookRadius() * npc.getLookRadius();
        // The search starts at the look radius squared, so only players strictly inside it count,
        // and with none the NPC does not turn.
        Player closest = null; double best = maxDistSq;
        for (Player p : current.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(current);
            if (d < best) { best = d; closest = p; }
        }
        if (closest != null) plugin.getNpcManager().lookAt(npc.getId(), closest.getEyeLocation());
    }

    private static final class MoveState {
        int waypointIndex = 0;
        /**
         * direction is +1 or −1 and is only read by ping-pong.
         */
        int direction = 1;
        int pauseTicks = 0;
        boolean routeFinished = false;
        Location wanderTarget;
        Location cutsceneOverrideTarget;
        double cutsceneOverrideSpeed = 1.0;
        int talkPauseTicks = 0;
    }
}
