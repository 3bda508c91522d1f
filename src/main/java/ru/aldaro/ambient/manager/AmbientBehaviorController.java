/*
 * Drives ambient NPCs from a repeating scheduler task. Each run walks every group's spawn points
 * and skips entities that are missing, dead, in another world or in an unloaded chunk. For each
 * remaining instance it advances an AmbientState kept under the composite group/instance key. The
 * order per instance is: cooldown countdown, return-home handling, combat target resolution
 * (chase, strike, leash back), then monologue, and finally wandering or looking at players. Hit
 * handlers and forceReturnHome write into the same state map between runs, group-wide speech
 * timestamps throttle chatter when many instances share a group, and stop() discards all of it.
 */
package ru.aldaro.ambient.manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.AmbientSpawnPoint;
import ru.aldaro.ambient.model.HostilityMode;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.util.TextUtil;

/**
 * Тик атмосферы: блуждание в радиусе, редкие монологи для всех в диапазоне, настраиваемый взгляд,
 * возврат домой при покидании области, атака обидчика.
 */
public final class AmbientBehaviorController {

    private final AldaRoPlugin plugin;
    /**
     * Per-instance behaviour state, created lazily by computeIfAbsent on the first tick or first
     * hit; entries are removed only by resetInstance, resetGroup or stop.
     */
    private final Map<String, AmbientState> states = new HashMap<>();
    /** Когда последний раз любой NPC группы произносил монолог (анти-спам при многих NPC в группе). */
    private final Map<String, Long> groupLastSpokeMs = new HashMap<>();
    /**
     * Handle of the repeating tick; null while stopped.
     */
    private BukkitTask task;

    public AmbientBehaviorController(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Интервал монологов масштабируется линейно от числа активных NPC группы,
     * если {@link AmbientGroup#isScaleMonologuesByCount()} включён.
     */
    public static long computeScaledCooldownTicks(int baseSeconds, int activeCount, boolean scaleByCount) {
        // Seconds are clamped to at least 2 and converted at 20 ticks per second. With scaling on,
        // the result grows linearly with instance count: baseSeconds 10 and 3 active NPCs give 200
        // × 3 = 600 ticks, while baseSeconds 1 yields 40 ticks.
        long base = 20L * Math.max(2, baseSeconds);
        if (!scaleByCount) {
            return base;
        }
        // Zero or one instance keeps the base interval, so a lone NPC is not slowed.
        if (activeCount <= 1) {
            return base;
        }
        return base * activeCount;
    }

    public void start() {
        // Stopping first prevents two timers running side by side and wipes stale state.
        stop();
        // The interval is read once per start and is at least 1 tick. The same value is passed
        // into every tick, so cooldowns drop by the real elapsed ticks rather than by one.
        long period = Math.max(1L, plugin.getConfig().getLong("npc.movement-tick-interval", 2L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> tickAll(period), period, period);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Because of this, timers, aggro targets and return-home flags never survive a restart.
        states.clear();
        groupLastSpokeMs.clear();
    }

    public void resetInstance(String compositeKey) {
        states.remove(compositeKey);
    }

    public void resetGroup(String groupId) {
        groupLastSpokeMs.remove(groupId);
        // Removes every instance whose key begins with the group id plus a colon, together with
        // the group's last-speech timestamp above, so the whole group restarts from fresh state.
        Iterator<String> it = states.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(groupId + ":")) {
                it.remove();
            }
        }
    }

    public boolean isReturningHome(String groupId, String instanceId) {
        AmbientState st = states.get(AmbientNpcManager.compositeKey(groupId, instanceId));
        return st != null && st.returningHome;
    }

    /** Принудительный возврат к точке спавна. */
    public void forceReturnHome(String groupId, String instanceId) {
        String key = AmbientNpcManager.compositeKey(groupId, instanceId);
        // Creates state if the instance was never ticked, so the request takes effect on the next
        // tick.
        AmbientState st = states.computeIfAbsent(key, k -> new AmbientState());
        enterReturnHome(st);
    }

    private void enterReturnHome(AmbientState st) {
        // Dropping the target and the wander point stops tickAll from chasing or wandering;
        // resetting returningTicks restarts the 100-tick limit in tickReturningHome.
        st.aggroTargetUuid = null;
        st.wanderTarget = null;
        st.returningHome = true;
        st.returningTicks = 0;
    }

    /** Нейтральное существо: назначить цель атаки после первого удара игрока. */
    public void setNeutralTarget(String groupId, String instanceId, Player attacker) {
        if (attacker == null) {
            return;
        }
        String key = AmbientNpcManager.compositeKey(groupId, instanceId);
        AmbientState st = states.computeIfAbsent(key, k -> new AmbientState());
        // Unlike onPlayerHit, this ignores hostility and distance and always cancels a return
        // home. For NEUTRAL groups, resolveCombatTarget keeps only a target set this way or by a
        // hit.
        st.aggroTargetUuid = attacker.getUniqueId();
        st.returningHome = false;
        st.returningTicks = 0;
    }

    /** Игрок ударил NPC — по модели агрессии. */
    public void onPlayerHit(String groupId, String instanceId, Player attacker, AmbientGroup group) {
        if (attacker == null || group == null) {
            return;
        }
        if (group.getHostility() == HostilityMode.PASSIVE) {
            return;
        }
        String key = AmbientNpcManager.compositeKey(groupId, instanceId);
        AmbientState st = states.computeIfAbsent(key, k -> new AmbientState());
        // The attacker becomes the target even for a retreating NPC. The retreat is cancelled only
        // when the attacker is within leash radius plus 1.5 of spawn, the same margin isAttackable
        // uses; a hit from farther away leaves the NPC walking home.
        st.aggroTargetUuid = attacker.getUniqueId();
        AmbientSpawnPoint sp = group.findSpawn(instanceId);
        if (sp != null && sp.getLocation() != null && attacker.getWorld().equals(sp.getLocation().getWorld())) {
            double dist = attacker.getLocation().distance(sp.getLocation());
            if (dist <= group.getLeashRadius() + 1.5) {
                st.returningHome = false;
                st.returningTicks = 0;
            }
        }
    }

    public void speakLine(AmbientGroup group, String rawLine, Player singleTarget) {
        if (group == null || rawLine == null || rawLine.isBlank() || singleTarget == null) {
            return;
        }
        // Placeholders resolve against the one recipient, and the tag-formatted prefix shows the
        // group's display name before the line.
        String msg = resolveText(rawLine, group, singleTarget);
        String prefix = group.getDisplayName() + " <dark_gray>» <white>";
        singleTarget.sendMessage(TextUtil.parse(prefix + msg));
    }

    /**
     * Случайный монолог для каждого игрока в радиусе {@link AmbientGroup#getSpeechRadius()} (или только для {@code singleTarget}).
     */
    public void speakRandomMonologue(AmbientGroup group, Location at, Player singleTarget) {
        List<String> lines = group.getMonologues();
        if (lines.isEmpty() || at == null || at.getWorld() == null) {
            return;
        }
        // One line is chosen per call, so every listener hears the same monologue, but resolveText
        // runs per recipient so player placeholders differ.
        String raw = lines.get(ThreadLocalRandom.current().nextInt(lines.size()));
        String prefix = group.getDisplayName() + " <dark_gray>» <white>";
        if (singleTarget != null) {
            singleTarget.sendMessage(TextUtil.parse(prefix + resolveText(raw, group, singleTarget)));
            return;
        }
        double rad = group.getSpeechRadius();
        // Comparing squared distances avoids a square root per player; a radius of 8 compares
        // against 64.
        double maxDistSq = rad * rad;
        for (Player p : at.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= maxDistSq) {
                p.sendMessage(TextUtil.parse(prefix + resolveText(raw, group, p)));
            }
        }
    }

    private String resolveText(String raw, AmbientGroup group, Player player) {
        // {npc} gets the display name without markup and {group} gets the raw id; the plugin's
        // placeholder resolver then runs for the given player.
        String name = TextUtil.stripMiniMessage(group.getDisplayName());
        String withNames = raw
                .replace("{npc}", name)
                .replace("{group}", group.getId());
        return plugin.getPlaceholderResolver().resolve(player, withNames);
    }

    private void tickAll(long tickStep) {
        AmbientNpcManager manager = plugin.getAmbientNpcManager();
        for (AmbientGroup group : manager.getAll()) {
            // Kept at least 1 so scaling never sees zero. The scaled interval is computed once per
            // group per run and shared by all its instances.
            int activeCount = Math.max(1, manager.getLoadedCount(group.getId()));
            long scaledMonologueTicks = computeScaledCooldownTicks(
                    group.getMonologueIntervalSeconds(), activeCount, group.isScaleMonologuesByCount());
            for (AmbientSpawnPoint sp : group.getSpawns()) {
                LivingEntity entity = manager.getSpawnedEntity(group.getId(), sp.getInstanceId());
                if (entity == null || !entity.isValid() || entity.isDead()) {
                    continue;
                }
                Location home = sp.getLocation();
                Location current = entity.getLocation();
                if (home == null || current.getWorld() == null || !current.getWorld().equals(home.getWorld())) {
                    continue;
                }
                // Skipping unloaded chunks leaves the NPC frozen and its cooldowns paused.
                if (!current.isChunkLoaded()) {
                    continue;
                }
                String key = AmbientNpcManager.compositeKey(group.getId(), sp.getInstanceId());
                AmbientState st = states.computeIfAbsent(key, k -> new AmbientState());

                // A value of -1 marks an unseeded timer. The first delay is random in [40, max(80,
                // scaled)) ticks, so instances spawned together do not all speak on the same tick.
                if (st.monologueCooldownTicks < 0) {
                    st.monologueCooldownTicks = ThreadLocalRandom.current().nextLong(
                            40, Math.max(80, scaledMonologueTicks));
                }

                if (st.attackCooldownRemaining > 0) {
                    st.attackCooldownRemaining = Math.max(0, st.attackCooldownRemaining - tickStep);
                }
                if (st.monologueCooldownTicks > 0) {
                    st.monologueCooldownTicks = Math.max(0, st.monologueCooldownTicks - tickStep);
                }

                // While returning, the NPC takes one homeward step and then checks for a new
                // target. Only if one appears is the return cancelled; control then falls through
                // to combat, which resolves the target again.
                if (st.returningHome) {
                    tickReturningHome(group, sp, home, current, st, tickStep);
                    Player reaggro = resolveCombatTarget(group, home, current, st);
                    if (reaggro == null) {
                        continue;
                    }
                    st.returningHome = false;
                    st.returningTicks = 0;
                }

                // Captured before resolution because resolveCombatTarget may clear the target; a
                // lost target is what triggers the homeward check further down.
                UUID hadTarget = st.aggroTargetUuid;
                Player target = resolveCombatTarget(group, home, current, st);
                if (target != null) {
                    // Chasing stops once the target leaves the leash zone measured around spawn,
                    // not around the NPC.
                    if (target.getLocation().distance(home) > group.getLeashRadius() + 1.5) {
                        enterReturnHome(st);
                        continue;
                    }
                    double homeDist = current.distance(home);
                    double distToTarget = current.distance(target.getLocation());
                    // The NPC has drifted beyond the leash. It still faces the target and may
                    // strike one within 2.35 blocks, but every move heads toward spawn: a direct
                    // step onto spawn when more than 4 blocks past the leash, otherwise a walk at
                    // 1.35 times speed.
                    if (homeDist > group.getLeashRadius()) {
                        manager.lookAt(group.getId(), sp.getInstanceId(), target.getEyeLocation());
                        if (distToTarget <= 2.35
                                && st.attackCooldownRemaining <= 0
                                && group.getAttackDamage() > 0) {
                            manager.swingHand(group.getId(), sp.getInstanceId());
                            target.damage(group.getAttackDamage(), entity);
                            st.attackCooldownRemaining = group.getAttackCooldownTicks();
                        }
                        if (homeDist > group.getLeashRadius() + 4.0) {
                            manager.moveRuntimeStep(group.getId(), sp.getInstanceId(), home.clone());
                        } else {
                            stepTowards(group, sp, current, home, group.getMoveSpeed() * 1.35, tickStep);
                        }
                        continue;
                    }
                    manager.lookAt(group.getId(), sp.getInstanceId(), target.getEyeLocation());
                    // Inside the leash, 2.35 blocks is melee reach. Within it the NPC hits on
                    // cooldown with the group's damage; beyond it the NPC chases at 1.25 times
                    // speed. Zero damage makes the NPC follow without hitting.
                    if (distToTarget <= 2.35) {
                        if (st.attackCooldownRemaining <= 0 && group.getAttackDamage() > 0) {
                            manager.swingHand(group.getId(), sp.getInstanceId());
                            target.damage(group.getAttackDamage(), entity);
                            st.attackCooldownRemaining = group.getAttackCooldownTicks();
                        }
                    } else {
                        stepTowards(group, sp, current, target.getLocation(), group.getMoveSpeed() * 1.25, tickStep);
                    }
                    continue;
                }

                // After losing a target, an NPC farther than max(1.5, min(wanderRadius, 2.0)) from
                // spawn heads home. A wander radius of 5 gives 2.0 blocks; a radius of 1 gives
                // 1.5.
                if (hadTarget != null && current.distance(home) > Math.max(1.5, Math.min(group.getWanderRadius(), 2.0))) {
                    enterReturnHome(st);
                    continue;
                }

                if (!group.getMonologues().isEmpty() && st.monologueCooldownTicks <= 0) {
                    long now = System.currentTimeMillis();
                    // The group-wide gap applies only when scaling is on and several instances are
                    // loaded. An interval of 10 seconds gives max(3000, 6500) = 6500 ms between
                    // any two speeches of the group.
                    long minGroupGapMs = (!group.isScaleMonologuesByCount() || activeCount <= 1)
                            ? 0L
                            : Math.max(3000L, group.getMonologueIntervalSeconds() * 650L);
                    long lastGroup = groupLastSpokeMs.getOrDefault(group.getId(), 0L);
                    if (now - lastGroup < minGroupGapMs) {
                        // When blocked by the group gap, this instance retries after 30 to 89
                        // ticks instead of waiting a full interval.
                        st.monologueCooldownTicks = ThreadLocalRandom.current().nextLong(30, 90);
                    } else {
                        speakRandomMonologue(group, current, null);
                        groupLastSpokeMs.put(group.getId(), now);
                        // The next delay is 75% to 125% of the scaled interval: 600 ticks gives a
                        // random value in [450, 750). The minNext+20 floor keeps the range
                        // non-empty for tiny intervals.
                        long minNext = Math.max(40L, (long) (scaledMonologueTicks * 0.75));
                        long maxNext = Math.max(minNext + 20L, (long) (scaledMonologueTicks * 1.25));
                        st.monologueCooldownTicks = ThreadLocalRandom.current().nextLong(minNext, maxNext);
                    }
                }
                // Sitting NPCs, or those with a wander radius of 0.5 or less, stand still and turn
                // toward players only if lookAtPlayer is set; wandering NPCs look only during
                // pauses.
                if (group.getPose() != NpcPoseMode.SITTING && group.getWanderRadius() > 0.5) {
                    tickWander(group, sp, home, current, st, tickStep);
                } else if (group.isLookAtPlayer()) {
                    lookAtNearestPlayer(group, sp, current);
                }
            }
        }
    }

    private void tickReturningHome(AmbientGroup group,
                                   AmbientSpawnPoint sp,
                                   Location home,
                                   Location current,
                                   AmbientState st,
                                   long tickStep) {
        st.wanderTarget = null;
        // returningTicks counts elapsed server ticks, so the 100-tick limit is the same whatever
        // the tick interval.
        st.returningTicks += tickStep;
        // Arrival within 1.25 blocks, or a 100-tick timeout, ends the return. On timeout the NPC
        // is moved onto spawn at once, and in both cases a 20-tick pause follows before wandering
        // resumes.
        if (current.distance(home) <= 1.25 || st.returningTicks >= 100) {
            if (current.distance(home) > 1.25) {
                plugin.getAmbientNpcManager().moveRuntimeStep(group.getId(), sp.getInstanceId(), home.clone());
            }
            st.returningHome = false;
            st.returningTicks = 0;
            st.pauseTicks = 20;
            return;
        }
        stepTowards(group, sp, current, home, group.getMoveSpeed() * 1.35, tickStep);
    }

    private Player resolveCombatTarget(AmbientGroup group, Location home, Location current, AmbientState st) {
        // PASSIVE groups never fight and also forget any stored target.
        if (group.getHostility() == HostilityMode.PASSIVE) {
            st.aggroTargetUuid = null;
            return null;
        }
        // NEUTRAL groups pick no targets themselves; they keep a target set by a hit only while
        // isAttackable holds for it.
        if (group.getHostility() == HostilityMode.NEUTRAL) {
            if (st.aggroTargetUuid == null) {
                return null;
            }
            Player target = Bukkit.getPlayer(st.aggroTargetUuid);
            if (!isAttackable(target, home, group.getLeashRadius())) {
                st.aggroTargetUuid = null;
                return null;
            }
            return target;
        }
        // Other modes keep a valid existing target first, so a closer player does not steal aggro.
        if (st.aggroTargetUuid != null) {
            Player existing = Bukkit.getPlayer(st.aggroTargetUuid);
            if (isAttackable(existing, home, group.getLeashRadius())) {
                return existing;
            }
            st.aggroTargetUuid = null;
        }
        // A returning NPC farther from spawn than its aggro radius scans for no new player.
        if (st.returningHome && current.distance(home) > group.getAggroRadius()) {
            return null;
        }
        double aggroDistSq = group.getAggroRadius() * group.getAggroRadius();
        Player closest = null;
        // Starting best at the squared aggro radius means only players strictly inside it are
        // picked. The scan measures distance from spawn, not from the NPC, and stores the nearest
        // player as the new target.
        double best = aggroDistSq;
        for (Player p : home.getWorld().getPlayers()) {
            if (!isAttackable(p, home, group.getLeashRadius())) {
                continue;
            }
            double d = p.getLocation().distanceSquared(home);
            if (d < best) {
                best = d;
                closest = p;
            }
        }
        st.aggroTargetUuid = closest != null ? closest.getUniqueId() : null;
        return closest;
    }

    private boolean isAttackable(Player p, Location home, double leashRadius) {
        // Only live, online players in survival or adventure mode, in spawn's world and within
        // leash radius plus 1.5 of spawn, can be targets.
        if (p == null || !p.isOnline() || p.isDead()) {
            return false;
        }
        if (!p.getWorld().equals(home.getWorld())) {
            return false;
        }
        GameMode gm = p.getGameMode();
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) {
            return false;
        }
        return p.getLocation().distance(home) <= leashRadius + 1.5;
    }

    private void tickWander(AmbientGroup group, AmbientSpawnPoint sp, Location home, Location current, AmbientState st, long tickStep) {
        // Pauses count down by elapsed ticks; during them the NPC may face the nearest player.
        if (st.pauseTicks > 0) {
            st.pauseTicks = (int) Math.max(0, st.pauseTicks - tickStep);
            if (group.isLookAtPlayer()) {
                lookAtNearestPlayer(group, sp, current);
            }
            return;
        }
        if (st.wanderTarget == null) {
            // A new destination lies at a random angle and a distance in [0.8, max(1.2, r)) from
            // spawn, so radius 3 gives 0.8 to 3 blocks. The tick ends after choosing, and walking
            // starts on the next run.
            double r = group.getWanderRadius();
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double dist = ThreadLocalRandom.current().nextDouble(0.8, Math.max(1.2, r));
            double tx = home.getX() + Math.cos(angle) * dist;
            double tz = home.getZ() + Math.sin(angle) * dist;
            Location candidate = findWalkableY(home.getWorld(), tx, home.getY(), tz);
            if (candidate != null) {
                st.wanderTarget = candidate;
            } else {
                // When no standable spot exists within two blocks of spawn height, the NPC waits
                // 40 ticks and tries another point.
                st.pauseTicks = 40;
            }
            return;
        }
        boolean arrived = stepTowards(group, sp, current, st.wanderTarget, group.getMoveSpeed() * 0.85, tickStep);
        if (arrived) {
            st.wanderTarget = null;
            // On arrival the NPC idles for 30 to 99 ticks before choosing another point.
            st.pauseTicks = ThreadLocalRandom.current().nextInt(30, 100);
        }
    }

    private boolean stepTowards(AmbientGroup group,
                                AmbientSpawnPoint sp,
                                Location current,
                                Location target,
                                double speedMultiplier,
                                long tickStep) {
        // Only horizontal distance counts; height comes from the ground search.
        double dx = target.getX() - current.getX();
        double dz = target.getZ() - current.getZ();
        double flatDist = Math.sqrt(dx * dx + dz * dz);
        // Step length scales with speed and with the tick interval, normalised to a 2-tick
        // interval. Multiplier 0.85 at tickStep 2 gives 0.136 blocks per run, and tickStep 4
        // doubles it.
        double stepDist = 0.16 * speedMultiplier * (tickStep / 2.0);
        // Within max(0.25, step) of the target, the NPC snaps onto it, keeps its yaw, and the
        // method returns true; tickWander uses that to end a wander leg.
        if (flatDist <= Math.max(0.25, stepDist)) {
            Location snap = target.clone();
            Location grounded = findWalkableY(current.getWorld(), snap.getX(), current.getY(), snap.getZ());
            if (grounded != null) {
                snap.setY(grounded.getY());
            }
            snap.setYaw(current.getYaw());
            snap.setPitch(0f);
            plugin.getAmbientNpcManager().moveRuntimeStep(group.getId(), sp.getInstanceId(), snap);
            return true;
        }
        double nx = current.getX() + (dx / flatDist) * stepDist;
        double nz = current.getZ() + (dz / flatDist) * stepDist;
        Location nextGround = findWalkableY(current.getWorld(), nx, current.getY(), nz);
        // If the next column has no standable ground, the NPC keeps its current height rather than
        // stopping.
        double ny = nextGround != null ? nextGround.getY() : current.getY();
        Vector dir = new Vector(dx, 0.0, dz);
        // Setting the movement direction on a cloned location yields the yaw that faces the walk;
        // pitch stays level.
        Location oriented = current.clone();
        oriented.setDirection(dir);
        Location next = new Location(current.getWorld(), nx, ny, nz, oriented.getYaw(), 0f);
        plugin.getAmbientNpcManager().moveRuntimeStep(group.getId(), sp.getInstanceId(), next);
        return false;
    }

    private Location findWalkableY(World world, double x, double approxY, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int baseY = (int) Math.floor(approxY);
        // Scans from two blocks above down to two below the given height and returns the highest
        // spot with a solid block underneath and passable blocks at feet and head; returns null if
        // none of the five heights fit.
        for (int dy = 2; dy >= -2; dy--) {
            int y = baseY + dy;
            Block floor = world.getBlockAt(bx, y - 1, bz);
            Block feet = world.getBlockAt(bx, y, bz);
            Block head = world.getBlockAt(bx, y + 1, bz);
            if (floor.getType().isSolid() && feet.isPassable() && head.isPassable()) {
                return new Location(world, x, y, z);
            }
        }
        return null;
    }

    private void lookAtNearestPlayer(AmbientGroup group, AmbientSpawnPoint sp, Location current) {
        // Any player counts here regardless of game mode, but only those strictly inside the look
        // radius qualify.
        double lookDistSq = group.getLookRadius() * group.getLookRadius();
        Player closest = null;
        double best = lookDistSq;
        for (Player p : current.getWorld().getPlayers()) {
            double d = p.getLocation().distanceSquared(current);
            if (d < best) {
                best = d;
                closest = p;
            }
        }
        if (closest != null) {
            plugin.getAmbientNpcManager().lookAt(group.getId(), sp.getInstanceId(), closest.getEyeLocation());
        }
    }

    /**
     * Mutable behaviour state for one NPC instance, changed by tickAll and by the public hit and
     * return methods.
     */
    private static final class AmbientState {
        private Location wanderTarget;
        private int pauseTicks = 0;
        /**
         * -1 means not yet seeded; tickAll replaces it with a random first delay.
         */
        private long monologueCooldownTicks = -1L;
        private UUID aggroTargetUuid;
        private long attackCooldownRemaining = 0L;
        private boolean returningHome = false;
        /**
         * Ticks spent returning home; reset whenever a return starts or ends.
         */
        private int returningTicks = 0;
    }
}
