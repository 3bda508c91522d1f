/*
 * Keeps ambient NPC groups in memory, stores each group as its own YAML file in the plugin's
 * ambient folder, and keeps one live entity per spawn point. Every live instance is identified by
 * a "group:instance" composite key, which links the spawned-entity map, the sit-mount map, the
 * pending respawn tasks and the behavior controller's per-instance state. Spawned entities and
 * their mounts also carry the group and instance IDs in persistent data, so they can be found by
 * scanning worlds even when the maps no longer hold them. Spawning happens only when a spawn
 * point's chunk is loaded; onChunkLoaded fills in the rest later. A death schedules a delayed
 * respawn, and that pending key is tracked so a chunk load does not spawn the instance early.
 */
package ru.aldaro.ambient.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.AmbientSpawnPoint;
import ru.aldaro.ambient.model.HostilityMode;
import ru.aldaro.ambient.model.LootEntry;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.npc.model.SkinConfig;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

/**
 * All state lives in plain HashMaps used from the scheduler's main thread; the only async path,
 * skin resolution, hops back through runTask before it touches an entity.
 */
public final class AmbientNpcManager {

    private final AldaRoPlugin plugin;
    private final File folder;
    /**
     * Both keys are written by tagEntity onto NPCs and sit mounts alike, and read back by
     * isAmbientNpc, getGroupId, getInstanceId and the world scan in killAllInGroup.
     */
    private final NamespacedKey groupKey;
    private final NamespacedKey instanceKey;

    /**
     * Insertion order follows the file listing and later creations, so getAll and spawnAll iterate
     * in that order.
     */
    private final Map<String, AmbientGroup> groups = new LinkedHashMap<>();
    /**
     * Keyed by compositeKey. An entry can outlive its entity, for example after a chunk unload,
     * which is why readers check isValid and isDead rather than trusting presence alone.
     */
    private final Map<String, LivingEntity> spawned = new HashMap<>();
    /**
     * Holds an entry only for instances with the SITTING pose; moveRuntimeStep removes it once the
     * NPC starts moving.
     */
    private final Map<String, ArmorStand> sitMounts = new HashMap<>();
    /**
     * Scheduled respawn timers, one per composite key; a newer death or a manual spawn cancels the
     * older timer before replacing it.
     */
    private final Map<String, BukkitTask> pendingRespawns = new HashMap<>();
    /**
     * Marks keys whose respawn timer is still running so onChunkLoaded does not spawn them before
     * the delay ends; it is always cleared together with pendingRespawns.
     */
    private final Set<String> awaitingRespawnKeys = new HashSet<>();

    public AmbientNpcManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "ambient");
        this.groupKey = new NamespacedKey(plugin, "ambient_group");
        this.instanceKey = new NamespacedKey(plugin, "ambient_instance");
    }

    /**
     * Example: group "guards" and instance "1f0e9c2a" give "guards:1f0e9c2a". killAllInGroup finds
     * a group's entries by matching the prefix groupId + ":", so it relies on this exact format.
     */
    public static String compositeKey(String groupId, String instanceId) {
        return groupId + ":" + instanceId;
    }

    public void loadAll() {
        // Despawning before clearing groups removes entities of groups that disappeared or changed
        // on disk; otherwise they would stay in the world with no tracking entry.
        despawnAll();
        groups.clear();
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Failed to create ambient/ directory");
            // When the folder cannot be created, the method returns with no groups loaded and
            // nothing spawned.
            return;
        }
        // listFiles returns null on an I/O error, hence the null check below.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Strips the four-character ".yml" suffix, so "guards.yml" becomes group id
                // "guards".
                String id = file.getName().substring(0, file.getName().length() - 4);
                try {
                    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                    groups.put(id, deserialize(id, yaml));
                } catch (Exception ex) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load ambient group " + file.getName(), ex);
                }
            }
        }
        // Only spawn points whose chunks are already loaded appear now; the rest wait for
        // onChunkLoaded.
        spawnAll();
        plugin.getLogger().info("Loaded ambient NPC groups: " + groups.size());
    }

    /**
     * The group is registered in memory before the write, so it stays active even if saving the
     * file fails. Each save rewrites the whole file from scratch.
     */
    public void save(AmbientGroup group) {
        if (group == null) return;
        groups.put(group.getId(), group);
        if (!folder.exists()) folder.mkdirs();
        File file = new File(folder, group.getId() + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        serialize(group, yaml);
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save ambient group " + group.getId(), e);
        }
    }

    public boolean delete(String id) {
        // In-world entities, mounts and pending timers are removed first. The result is true when
        // the file was already absent or was deleted.
        killAllInGroup(id);
        groups.remove(id);
        File file = new File(folder, id + ".yml");
        return !file.exists() || file.delete();
    }

    /**
     * Saved immediately so the new group has a file on disk. Default monologues come from the
     * message bundle when one is available, otherwise from the two built-in lines.
     */
    public AmbientGroup create(String id) {
        AmbientGroup group = new AmbientGroup(id);
        if (plugin.getMessages() != null) {
            group.setMonologues(plugin.getMessages().list(null, "ambient.default-monologues"));
        } else {
            group.setMonologues(List.of("Nice weather today...", "Busy as always."));
        }
        save(group);
        return group;
    }

    public boolean exists(String id) { return groups.containsKey(id); }
    public AmbientGroup get(String id) { return groups.get(id); }
    public Collection<AmbientGroup> getAll() { return Collections.unmodifiableCollection(groups.values()); }

    public AmbientSpawnPoint addSpawnPoint(AmbientGroup group, Location loc) {
        // Takes the first eight characters of a random UUID string as the instance id.
        String instanceId = UUID.randomUUID().toString().substring(0, 8);
        AmbientSpawnPoint sp = new AmbientSpawnPoint(instanceId, loc.clone());
        if (!group.getSkinNicks().isEmpty()) {
            // Assigns skins round-robin by the current spawn count, computed before the new point
            // is added. Example: with 3 nicks and 4 existing spawns, idx = 4 % 3 = 1, so the
            // second nick is used.
            int idx = group.getSpawns().size() % group.getSkinNicks().size();
            sp.setAssignedSkinNick(group.getSkinNicks().get(idx));
        }
        group.getSpawns().add(sp);
        save(group);
        // Spawns straight away; this does nothing if the chunk is not loaded.
        spawnInstance(group, sp);
        return sp;
    }

    public boolean removeSpawnPoint(AmbientGroup group, String instanceId) {
        // Despawning runs even when the id is not found in the group, so a stray tracked entity
        // with that key is still cleared.
        despawnInstance(group.getId(), instanceId);
        boolean removed = group.removeSpawn(instanceId);
        if (removed) save(group);
        return removed;
    }

    // ----------------- Spawn management -----------------

    public void spawnAll() {
        for (AmbientGroup group : groups.values()) {
            spawnGroup(group);
        }
    }

    public void despawnAll() {
        // Timers are cancelled first so none can fire and respawn an instance after the maps are
        // cleared.
        for (BukkitTask t : pendingRespawns.values()) t.cancel();
        pendingRespawns.clear();
        awaitingRespawnKeys.clear();
        // Iterates over a copy because removal may trigger handlers that touch the map during
        // iteration.
        for (LivingEntity entity : new ArrayList<>(spawned.values())) {
            if (entity != null && !entity.isDead()) entity.remove();
        }
        spawned.clear();
        for (ArmorStand stand : new ArrayList<>(sitMounts.values())) {
            if (stand != null && !stand.isDead()) stand.remove();
        }
        sitMounts.clear();
    }

    public void spawnGroup(AmbientGroup group) {
        if (group == null) return;
        for (AmbientSpawnPoint sp : group.getSpawns()) {
            spawnInstance(group, sp);
        }
    }

    /**
     * Works in four passes: cancel pending respawns, remove tracked entities, remove sit mounts,
     * then scan every loaded world for entities tagged with the group id. The scan catches tagged
     * entities the maps no longer reference. Its cost grows with the total entity count across
     * worlds.
     */
    public void killAllInGroup(String groupId) {
        for (String key : new ArrayList<>(pendingRespawns.keySet())) {
            if (key.startsWith(groupId + ":")) {
                BukkitTask task = pendingRespawns.remove(key);
                if (task != null) task.cancel();
                awaitingRespawnKeys.remove(key);
            }
        }
        for (String key : new ArrayList<>(spawned.keySet())) {
            if (key.startsWith(groupId + ":")) {
                LivingEntity entity = spawned.remove(key);
                if (entity != null) entity.remove();
            }
        }
        for (String key : new ArrayList<>(sitMounts.keySet())) {
            if (key.startsWith(groupId + ":")) {
                ArmorStand mount = sitMounts.remove(key);
                if (mount != null) mount.remove();
            }
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                String g = entity.getPersistentDataContainer().get(groupKey, PersistentDataType.STRING);
                if (groupId.equals(g)) entity.remove();
            }
        }
        if (plugin.getAmbientBehaviorController() != null) {
            plugin.getAmbientBehaviorController().resetGroup(groupId);
        }
    }

    /**
     * Does nothing for an unknown id; otherwise everything is killed and the group's spawn points
     * are spawned again, subject to chunk loading.
     */
    public void respawnGroup(String groupId) {
        AmbientGroup group = groups.get(groupId);
        if (group == null) return;
        killAllInGroup(groupId);
        spawnGroup(group);
    }

    /**
     * The order is fixed: clear any respawn state for the key, despawn the old entity, then spawn.
     * This keeps at most one live entity per key.
     */
    public void spawnInstance(AmbientGroup group, AmbientSpawnPoint sp) {
        if (group == null || sp == null) return;
        Location loc = sp.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        // Nothing is spawned into an unloaded chunk, and asking is not loading it; onChunkLoaded
        // spawns it when the chunk arrives.
        if (!loc.isChunkLoaded()) return;

        String key = compositeKey(group.getId(), sp.getInstanceId());
        // A direct spawn supersedes a pending respawn, so its timer is cancelled and the key is no
        // longer marked as waiting.
        awaitingRespawnKeys.remove(key);
        BukkitTask prevTask = pendingRespawns.remove(key);
        if (prevTask != null) prevTask.cancel();

        despawnInstance(group.getId(), sp.getInstanceId());

        final LivingEntity living;
        if (group.getEntityType() == EntityType.MANNEQUIN) {
            Mannequin m = spawnMannequinEntity(group, sp, loc);
            living = m;
            // Async skin resolution
            String nick = resolveNickForInstance(group, sp);
            if (!nick.isBlank()) {
                SkinConfig sc = new SkinConfig(SkinSource.NICK, nick);
                // The resolver's future may complete off the main thread, so the profile is
                // applied in a scheduled task. The isValid check skips mannequins that were
                // removed while the lookup ran.
                plugin.getSkinResolverService().resolve(sc).thenAccept(profile -> {
                    if (profile == null) return;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (m.isValid()) m.setProfile(profile);
                    });
                });
            }
        } else {
            living = spawnMobEntity(group, sp, loc);
        }
        // Only non-null results are tracked, so a failed spawn leaves no entry for the key.
        if (living != null) spawned.put(key, living);
    }

    /**
     * Removes the entity and its mount and resets behavior state. Respawn timers are left alone;
     * spawnInstance and killAllInGroup handle those.
     */
    public void despawnInstance(String groupId, String instanceId) {
        String key = compositeKey(groupId, instanceId);
        LivingEntity entity = spawned.remove(key);
        if (entity != null) entity.remove();
        ArmorStand mount = sitMounts.remove(key);
        if (mount != null) mount.remove();
        if (plugin.getAmbientBehaviorController() != null) {
            plugin.getAmbientBehaviorController().resetInstance(key);
        }
    }

    /**
     * The dead entity is only untracked, not removed, while its mount is removed and behavior
     * state is reset.
     */
    public void handleInstanceDeath(String groupId, String instanceId) {
        String key = compositeKey(groupId, instanceId);
        spawned.remove(key);
        ArmorStand mount = sitMounts.remove(key);
        if (mount != null) mount.remove();
        if (plugin.getAmbientBehaviorController() != null) {
            plugin.getAmbientBehaviorController().resetInstance(key);
        }
        AmbientGroup group = groups.get(groupId);
        // No respawn is scheduled when the group is unknown, respawn is disabled, or the instance
        // is no longer one of the group's spawn points.
        if (group == null || !group.isCanRespawn()) return;
        AmbientSpawnPoint sp = group.findSpawn(instanceId);
        if (sp == null) return;

        awaitingRespawnKeys.add(key);
        BukkitTask prev = pendingRespawns.remove(key);
        if (prev != null) prev.cancel();
        // The task looks up the group and spawn point again, because either may have been deleted
        // or reloaded during the delay. If the chunk is unloaded when it fires, spawnInstance does
        // nothing; since the key is no longer awaiting, onChunkLoaded spawns it later.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            pendingRespawns.remove(key);
            awaitingRespawnKeys.remove(key);
            AmbientGroup currentGroup = groups.get(groupId);
            if (currentGroup != null && currentGroup.findSpawn(instanceId) != null) {
                spawnInstance(currentGroup, currentGroup.findSpawn(instanceId));
            }
        }, group.getRespawnDelaySeconds() * 20L);
        pendingRespawns.put(key, task);
    }

    /**
     * Checks every spawn point of every group against the chunk, so the cost grows with the total
     * number of spawn points.
     */
    public void onChunkLoaded(Chunk chunk) {
        for (AmbientGroup group : groups.values()) {
            for (AmbientSpawnPoint sp : group.getSpawns()) {
                Location loc = sp.getLocation();
                if (loc == null || loc.getWorld() == null) continue;
                if (!loc.getWorld().equals(chunk.getWorld())) continue;
                // Block-to-chunk coordinate via an arithmetic shift by 4: block x 37 maps to chunk
                // 2, and block x -1 maps to chunk -1, matching how chunks split negative
                // coordinates.
                if ((loc.getBlockX() >> 4) != chunk.getX()) continue;
                if ((loc.getBlockZ() >> 4) != chunk.getZ()) continue;
                String key = compositeKey(group.getId(), sp.getInstanceId());
                if (awaitingRespawnKeys.contains(key)) continue;
                LivingEntity existing = spawned.get(key);
                // Skips instances that are still alive, so reloading a chunk does not duplicate
                // them.
                if (existing != null && existing.isValid() && !existing.isDead()) continue;
                spawnInstance(group, sp);
            }
        }
    }

    /**
     * A stored nick always wins. Otherwise a random nick is picked and stored on the spawn point,
     * so later respawns reuse it; it reaches disk only when the group is next saved.
     */
    private String resolveNickForInstance(AmbientGroup group, AmbientSpawnPoint sp) {
        if (!sp.getAssignedSkinNick().isBlank()) return sp.getAssignedSkinNick();
        if (group.getSkinNicks().isEmpty()) return "";
        String picked = group.getSkinNicks().get(ThreadLocalRandom.current().nextInt(group.getSkinNicks().size()));
        sp.setAssignedSkinNick(picked);
        return picked;
    }

    private Mannequin spawnMannequinEntity(AmbientGroup group, AmbientSpawnPoint sp, Location loc) {
        String key = compositeKey(group.getId(), sp.getInstanceId());
        // Entities can be hit when killable, or when NEUTRAL so they can react to being attacked;
        // silence depends only on killable.
        boolean canBeHit = group.isKillable() || group.getHostility() == HostilityMode.NEUTRAL;
        // Setup runs inside the spawn consumer, so every setting is in place before the entity
        // enters the world. The entity is non-persistent and is rebuilt from YAML rather than
        // saved with the chunk.
        Mannequin m = loc.getWorld().spawn(loc, Mannequin.class, entity -> {
            entity.setPersistent(false);
            entity.setInvulnerable(!canBeHit);
            entity.setSilent(!group.isKillable());
            entity.setRemoveWhenFarAway(false);
            entity.setCollidable(false);
            entity.setAI(false);
            // Pinned in place only when the group neither wanders nor reacts, meaning a wander
            // radius of 0 or less and PASSIVE hostility.
            entity.setImmovable(group.getWanderRadius() <= 0 && group.getHostility() == HostilityMode.PASSIVE);
            entity.setProfile(Mannequin.defaultProfile());
            entity.customName(TextUtil.parse(group.getDisplayName()));
            entity.setCustomNameVisible(group.isShowName());
            entity.setDescription(null);
            entity.setGlowing(group.isGlowing());
            entity.setRotation(loc.getYaw(), loc.getPitch());
            AttributeInstance scaleAttr = entity.getAttribute(Attribute.SCALE);
            if (scaleAttr != null) scaleAttr.setBaseValue(group.getScale());
            if (group.isKillable()) {
                AttributeInstance hpAttr = entity.getAttribute(Attribute.MAX_HEALTH);
                if (hpAttr != null) {
                    // Max health is raised before current health is set, since health cannot
                    // exceed the attribute's base value.
                    hpAttr.setBaseValue(group.getMaxHealth());
                    entity.setHealth(group.getMaxHealth());
                }
            }
            applyEquipment(entity, group);
            // SITTING is skipped here because the mount can only be attached once spawn returns
            // the entity.
            if (group.getPose() != NpcPoseMode.SITTING) entity.setPose(group.getPose().getBukkitPose(), true);
            tagEntity(entity, group.getId(), sp.getInstanceId());
        });
        if (group.getPose() == NpcPoseMode.SITTING) {
            attachSitMount(key, group.getId(), sp.getInstanceId(), loc, m);
        }
        return m;
    }

    /**
     * Spawns the configured type, then applies the same settings as the mannequin path after
     * spawning instead of inside a consumer. If the type is not a living entity, the spawned
     * entity is removed and a mannequin is spawned in its place.
     */
    private LivingEntity spawnMobEntity(AmbientGroup group, AmbientSpawnPoint sp, Location loc) {
        String key = compositeKey(group.getId(), sp.getInstanceId());
        Entity raw = loc.getWorld().spawnEntity(loc, group.getEntityType());
        if (!(raw instanceof LivingEntity living)) {
            raw.remove();
            return spawnMannequinEntity(group, sp, loc);
        }
        boolean canBeHit = group.isKillable() || group.getHostility() == HostilityMode.NEUTRAL;
        living.setPersistent(false);
        living.setInvulnerable(!canBeHit);
        living.setSilent(!group.isKillable());
        living.setRemoveWhenFarAway(false);
        living.setCollidable(false);
        living.setAI(false);
        // Gravity is also turned off here, which the mannequin path does not do.
        living.setGravity(false);
        living.customName(TextUtil.parse(group.getDisplayName()));
        living.setCustomNameVisible(group.isShowName());
        living.setGlowing(group.isGlowing());
        living.setRotation(loc.getYaw(), loc.getPitch());

        if (living instanceof Ageable ageable) {
            if (group.isBaby()) ageable.setBaby(); else ageable.setAdult();
            // Age lock keeps the configured baby or adult state from changing over time.
            ageable.setAgeLock(true);
        }
        if (living instanceof Villager villager && !group.getVillagerProfession().isEmpty()) {
            // Looks the profession up as a lowercase minecraft namespaced key, so "FARMER" becomes
            // minecraft:farmer. An unknown name returns null and the villager keeps its default
            // profession.
            Villager.Profession prof = Registry.VILLAGER_PROFESSION.get(NamespacedKey.minecraft(group.getVillagerProfession().trim().toLowerCase(Locale.ROOT)));
            if (prof != null) villager.setProfession(prof);
        }
        AttributeInstance scaleAttr = living.getAttribute(Attribute.SCALE);
        if (scaleAttr != null) scaleAttr.setBaseValue(group.getScale());
        if (group.isKillable()) {
            AttributeInstance hpAttr = living.getAttribute(Attribute.MAX_HEALTH);
            if (hpAttr != null) {
                hpAttr.setBaseValue(group.getMaxHealth());
                living.setHealth(group.getMaxHealth());
            }
        }
        applyEquipment(living, group);
        if (group.getPose() == NpcPoseMode.SITTING) {
            attachSitMount(key, group.getId(), sp.getInstanceId(), loc, living);
        } else {
            living.setPose(group.getPose().getBukkitPose(), true);
        }
        tagEntity(living, group.getId(), sp.getInstanceId());
        return living;
    }

    private void attachSitMount(String key, String groupId, String instanceId, Location loc, LivingEntity passenger) {
        // The stand is an invisible marker placed 0.55 blocks below the NPC's location. It carries
        // the same tags so killAllInGroup's world scan removes it as well.
        ArmorStand mount = loc.getWorld().spawn(loc.clone().subtract(0, 0.55, 0), ArmorStand.class, stand -> {
            stand.setMarker(true);
            stand.setInvisible(true);
            stand.setGravity(false);
            stand.setInvulnerable(true);
            stand.setPersistent(false);
            tagEntity(stand, groupId, instanceId);
        });
        mount.addPassenger(passenger);
        sitMounts.put(key, mount);
    }

    private void applyEquipment(LivingEntity living, AmbientGroup group) {
        EntityEquipment eq = living.getEquipment();
        if (eq == null) return;
        for (Map.Entry<EquipmentSlot, ItemStack> entry : group.getEquipment().entrySet()) {
            // Stacks are cloned so the group's stored items are never shared with a live entity;
            // null slots are skipped.
            if (entry.getValue() != null) eq.setItem(entry.getKey(), entry.getValue().clone());
        }
    }

    private void tagEntity(Entity entity, String groupId, String instanceId) {
        entity.getPersistentDataContainer().set(groupKey, PersistentDataType.STRING, groupId);
        entity.getPersistentDataContainer().set(instanceKey, PersistentDataType.STRING, instanceId);
    }

    public boolean isAmbientNpc(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(groupKey, PersistentDataType.STRING);
    }

    public String getGroupId(Entity entity) {
        return entity == null ? null : entity.getPersistentDataContainer().get(groupKey, PersistentDataType.STRING);
    }

    public String getInstanceId(Entity entity) {
        return entity == null ? null : entity.getPersistentDataContainer().get(instanceKey, PersistentDataType.STRING);
    }

    public LivingEntity getSpawnedEntity(String groupId, String instanceId) {
        return spawned.get(compositeKey(groupId, instanceId));
    }

    /**
     * Counts only spawn points whose tracked entity is still valid and alive, so unloaded or dead
     * instances are excluded.
     */
    public int getLoadedCount(String groupId) {
        AmbientGroup g = groups.get(groupId);
        if (g == null) return 0;
        int count = 0;
        for (AmbientSpawnPoint sp : g.getSpawns()) {
            LivingEntity entity = spawned.get(compositeKey(groupId, sp.getInstanceId()));
            if (entity != null && entity.isValid() && !entity.isDead()) count++;
        }
        return count;
    }

    // ----------------- Runtime movement -----------------

    public void moveRuntimeStep(String groupId, String instanceId, Location next) {
        LivingEntity entity = spawned.get(compositeKey(groupId, instanceId));
        if (entity == null || !entity.isValid() || entity.isDead()) return;

        // Moving ends sitting for good: the NPC is dismounted and its mount is deleted. A mount
        // exists again only after the next spawn.
        if (entity.isInsideVehicle() && entity.getVehicle() != null) {
            entity.leaveVehicle();
            ArmorStand mount = sitMounts.remove(compositeKey(groupId, instanceId));
            if (mount != null) mount.remove();
        }
        entity.teleport(next);
        entity.setRotation(next.getYaw(), next.getPitch());
    }

    public void lookAt(String groupId, String instanceId, Location target) {
        LivingEntity entity = spawned.get(compositeKey(groupId, instanceId));
        if (entity == null || !entity.isValid() || entity.isDead() || target == null) return;
        Location cur = entity.getLocation();
        if (!cur.getWorld().equals(target.getWorld())) return;
        // The direction runs from a point 1.62 blocks above the entity's feet to the target.
        // setDirection on a copy turns it into yaw and pitch.
        Vector dir = target.toVector().subtract(cur.toVector().add(new Vector(0, 1.62, 0)));
        // Skips targets that sit almost exactly on that point, where a near-zero vector would give
        // no usable direction.
        if (dir.lengthSquared() < 0.0001) return;
        Location oriented = cur.clone();
        oriented.setDirection(dir);
        entity.setRotation(oriented.getYaw(), oriented.getPitch());
    }

    public void swingHand(String groupId, String instanceId) {
        LivingEntity entity = spawned.get(compositeKey(groupId, instanceId));
        if (entity == null || !entity.isValid() || entity.isDead()) return;
        entity.swingMainHand();
    }

    // ----------------- Static helpers -----------------

    public static List<ItemStack> rollLoot(List<LootEntry> lootTable, Random random) {
        if (lootTable == null || lootTable.isEmpty()) return List.of();
        Random rng = random != null ? random : ThreadLocalRandom.current();
        List<ItemStack> drops = new ArrayList<>();
        for (LootEntry entry : lootTable) {
            if (entry == null || entry.getItem() == null || entry.getItem().getType().isAir()) continue;
            if (rollChance(entry.getChancePercent(), rng)) drops.add(entry.getItem().clone());
        }
        return drops;
    }

    /**
     * Example: 25.0 succeeds when nextDouble() * 100 falls in [0, 25), which is a quarter of the
     * range. Values of 0 or less never drop and values of 100 or more always drop, without drawing
     * a random number.
     */
    public static boolean rollChance(double chancePercent, Random random) {
        if (chancePercent <= 0.0) return false;
        if (chancePercent >= 100.0) return true;
        return random.nextDouble() * 100.0 < chancePercent;
    }

    // ----------------- Serialization -----------------

    public static void serialize(AmbientGroup g, ConfigurationSection yaml) {
        yaml.set("display-name", g.getDisplayName());
        yaml.set("show-name", g.isShowName());
        yaml.set("skin-nicks", g.getSkinNicks());
        yaml.set("entity-type", g.getEntityType().name());
        yaml.set("baby", g.isBaby());
        yaml.set("villager-profession", g.getVillagerProfession());
        yaml.set("pose", g.getPose().name());
        yaml.set("scale", g.getScale());
        yaml.set("glowing", g.isGlowing());
        yaml.set("look-at-player", g.isLookAtPlayer());
        yaml.set("look-radius", g.getLookRadius());

        // Clearing the key before recreating it removes slots left over when the target section
        // already held data. An empty equipment map leaves the key absent.
        yaml.set("equipment", null);
        if (!g.getEquipment().isEmpty()) {
            ConfigurationSection eqSec = yaml.createSection("equipment");
            for (Map.Entry<EquipmentSlot, ItemStack> e : g.getEquipment().entrySet()) {
                if (e.getValue() != null) eqSec.set(e.getKey().name(), e.getValue());
            }
        }

        yaml.set("wander-radius", g.getWanderRadius());
        yaml.set("move-speed", g.getMoveSpeed());

        yaml.set("monologues", g.getMonologues());
        yaml.set("monologue-interval-seconds", g.getMonologueIntervalSeconds());
        yaml.set("speech-radius", g.getSpeechRadius());
        yaml.set("scale-monologues-by-count", g.isScaleMonologuesByCount());

        yaml.set("hostility", g.getHostility().name());
        yaml.set("aggro-radius", g.getAggroRadius());
        yaml.set("leash-radius", g.getLeashRadius());
        yaml.set("attack-damage", g.getAttackDamage());
        yaml.set("attack-cooldown-ticks", g.getAttackCooldownTicks());

        yaml.set("killable", g.isKillable());
        yaml.set("max-health", g.getMaxHealth());
        yaml.set("can-respawn", g.isCanRespawn());
        yaml.set("respawn-delay-seconds", g.getRespawnDelaySeconds());

        yaml.set("drop-xp", g.getDropXp());
        // Loot is written as a list of maps holding "chance" and "item"; entries without an item
        // are left out, and deserialize reads this same shape.
        List<Map<String, Object>> lootList = new ArrayList<>();
        for (LootEntry le : g.getLootTable()) {
            if (le.getItem() == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("chance", le.getChancePercent());
            m.put("item", le.getItem());
            lootList.add(m);
        }
        yaml.set("loot-table", lootList);

        // Spawns are rewritten under their instance ids. The skin nick is always written, even
        // when empty, and the location subsection only when a location is set.
        yaml.set("spawns", null);
        ConfigurationSection spRoot = yaml.createSection("spawns");
        for (AmbientSpawnPoint sp : g.getSpawns()) {
            ConfigurationSection sec = spRoot.createSection(sp.getInstanceId());
            sec.set("skin-nick", sp.getAssignedSkinNick());
            if (sp.getLocation() != null) {
                LocationCodec.write(sec.createSection("location"), sp.getLocation());
            }
        }
    }

    /**
     * Every key has a default, so a missing or partial file still yields a usable group; for
     * example, a file without "entity-type" produces a MANNEQUIN group with the display name
     * "<gray>id</gray>".
     */
    public static AmbientGroup deserialize(String id, ConfigurationSection yaml) {
        AmbientGroup g = new AmbientGroup(id);
        g.setDisplayName(yaml.getString("display-name", "<gray>" + id + "</gray>"));
        g.setShowName(yaml.getBoolean("show-name", true));
        g.setSkinNicks(yaml.getStringList("skin-nicks"));
        g.setEntityType(parseEnum(EntityType.class, yaml.getString("entity-type"), EntityType.MANNEQUIN));
        g.setBaby(yaml.getBoolean("baby", false));
        g.setVillagerProfession(yaml.getString("villager-profession", "NONE"));
        g.setPose(parseEnum(NpcPoseMode.class, yaml.getString("pose"), NpcPoseMode.STANDING));
        g.setScale(yaml.getDouble("scale", 1.0));
        g.setGlowing(yaml.getBoolean("glowing", false));
        g.setLookAtPlayer(yaml.getBoolean("look-at-player", true));
        g.setLookRadius(yaml.getDouble("look-radius", 8.0));

        Map<EquipmentSlot, ItemStack> eq = new EnumMap<>(EquipmentSlot.class);
        ConfigurationSection eqSec = yaml.getConfigurationSection("equipment");
        if (eqSec != null) {
            for (String k : eqSec.getKeys(false)) {
                try {
                    // Slot names are matched case-insensitively; unknown names throw and are
                    // silently skipped.
                    EquipmentSlot slot = EquipmentSlot.valueOf(k.toUpperCase(Locale.ROOT));
                    ItemStack item = eqSec.getItemStack(k);
                    if (item != null) eq.put(slot, item);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        g.setEquipment(eq);

        g.setWanderRadius(yaml.getDouble("wander-radius", 7.0));
        g.setMoveSpeed(yaml.getDouble("move-speed", 1.0));

        g.setMonologues(yaml.getStringList("monologues"));
        g.setMonologueIntervalSeconds(yaml.getInt("monologue-interval-seconds", 12));
        g.setSpeechRadius(yaml.getDouble("speech-radius", 10.0));
        g.setScaleMonologuesByCount(yaml.getBoolean("scale-monologues-by-count", true));

        g.setHostility(parseEnum(HostilityMode.class, yaml.getString("hostility"), HostilityMode.PASSIVE));
        g.setAggroRadius(yaml.getDouble("aggro-radius", 10.0));
        g.setLeashRadius(yaml.getDouble("leash-radius", 18.0));
        g.setAttackDamage(yaml.getDouble("attack-damage", 4.0));
        g.setAttackCooldownTicks(yaml.getInt("attack-cooldown-ticks", 20));

        g.setKillable(yaml.getBoolean("killable", false));
        g.setMaxHealth(yaml.getDouble("max-health", 20.0));
        g.setCanRespawn(yaml.getBoolean("can-respawn", true));
        g.setRespawnDelaySeconds(yaml.getInt("respawn-delay-seconds", 15));
        g.setDropXp(yaml.getInt("drop-xp", 5));

        List<LootEntry> loot = new ArrayList<>();
        for (Map<?, ?> raw : yaml.getMapList("loot-table")) {
            Object itemObj = raw.get("item");
            Object chanceObj = raw.get("chance");
            if (!(itemObj instanceof ItemStack stack)) continue;
            // An entry with no numeric chance always drops (100%). Entries whose item is not an
            // ItemStack are dropped from the table.
            double chance = chanceObj instanceof Number n ? n.doubleValue() : 100.0;
            loot.add(new LootEntry(stack, chance));
        }
        g.setLootTable(loot);

        List<AmbientSpawnPoint> spawns = new ArrayList<>();
        ConfigurationSection spRoot = yaml.getConfigurationSection("spawns");
        if (spRoot != null) {
            for (String instId : spRoot.getKeys(false)) {
                ConfigurationSection sec = spRoot.getConfigurationSection(instId);
                if (sec == null) continue;
                // Spawn points keep whatever location the codec returns; spawnInstance and
                // onChunkLoaded skip points with no location or no world.
                Location loc = LocationCodec.read(sec.getConfigurationSection("location"));
                AmbientSpawnPoint sp = new AmbientSpawnPoint(instId, loc);
                sp.setAssignedSkinNick(sec.getString("skin-nick", ""));
                spawns.add(sp);
            }
        }
        g.setSpawns(spawns);
        return g;
    }

    /**
     * Matching trims the value and ignores case, so " sitting " yields SITTING. A null, blank or
     * unknown value returns the default instead of throwing.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> cls, String raw, E def) {
        if (raw == null || raw.isBlank()) return def;
        try {
            return Enum.valueOf(cls, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
