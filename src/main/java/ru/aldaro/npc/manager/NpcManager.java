/*
 * Keeps every story NPC's saved settings in memory, one YAML file per NPC in the plugin's npcs
 * folder, and puts matching live entities into the world. loadAll reads the files through
 * deserialize, save writes them back through serialize, and spawn builds the entities from an
 * NpcData. The entities are a mob or mannequin, an optional sitting mount and an optional text
 * hologram. Each spawned NPC's entities and runtime position are tracked in a SpawnedNpc, which
 * the movement, look, pose and swing methods act on without touching the saved data. Every spawned
 * entity carries the NPC id under npcIdKey, which is how clicks, orphan cleanup and forced kills
 * find them again.
 */
package ru.aldaro.npc.manager;

import com.destroystokyo.paper.SkinParts;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcClickBinding;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcMovementMode;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.npc.model.RouteLoopMode;
import ru.aldaro.npc.model.SkinConfig;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class NpcManager {

    private final AldaRoPlugin plugin;
    private final File folder;
    /**
     * Persistent-data key written onto every entity this class spawns (mobs, mannequins, sit
     * mounts and holograms), so isStoryNpc is true for all of them, not only the visible body.
     */
    private final NamespacedKey npcIdKey;

    /**
     * All known NPCs by id; the linked map keeps insertion order, so getAll and the spawn loop in
     * loadAll follow the order in which files were listed or NPCs were created.
     */
    private final Map<String, NpcData> npcs = new LinkedHashMap<>();
    /**
     * Only NPCs whose chunk was loaded when spawn ran have an entry here; the others are picked up
     * later by onChunkLoaded.
     */
    private final Map<String, SpawnedNpc> spawned = new HashMap<>();

    public NpcManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "npcs");
        if (!folder.exists()) folder.mkdirs();
        this.npcIdKey = new NamespacedKey(plugin, "npc_id");
    }

    public NamespacedKey getNpcIdKey() {
        return npcIdKey;
    }

    /**
     * Order matters: tracked entities are removed first, then any tagged entity left in any world,
     * and only then is the map rebuilt and every NPC spawned again, so a reload never leaves two
     * bodies for one id.
     */
    public void loadAll() {
        despawnAll();
        cleanupOrphans();
        npcs.clear();

        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // The id is the file name minus its four-character ".yml" suffix, so "guard.yml"
                // becomes "guard".
                String id = file.getName().substring(0, file.getName().length() - 4);
                try {
                    npcs.put(id, loadFromFile(id, file));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load NPC " + file.getName(), e);
                }
            }
        }

        for (NpcData data : npcs.values()) {
            spawn(data);
        }
        plugin.getLogger().info("Loaded NPCs: " + npcs.size());
    }

    /**
     * Saves before spawning, so the NPC is on disk and in the map even if its chunk is not loaded
     * and nothing appears yet. A null or blank name leaves the NpcData default in place.
     */
    public NpcData create(String id, Location location, String displayName) {
        NpcData data = new NpcData(id);
        data.setLocation(location);
        if (displayName != null && !displayName.isBlank()) {
            data.setDisplayName(displayName);
        }
        save(data);
        spawn(data);
        return data;
    }

    /**
     * Entities are removed even when the id is unknown; false only means no saved NPC had that id,
     * in which case no file is touched.
     */
    public boolean delete(String id) {
        despawn(id);
        NpcData removed = npcs.remove(id);
        if (removed == null) return false;
        File file = new File(folder, id + ".yml");
        if (file.exists()) file.delete();
        return true;
    }

    /**
     * The map is updated before writing, so a failed write is only logged and the in-memory copy
     * still holds the new values until the next reload.
     */
    public void save(NpcData data) {
        npcs.put(data.getId(), data);
        File file = new File(folder, data.getId() + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        serialize(data, yaml);
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save NPC " + data.getId(), e);
        }
    }

    public NpcData get(String id) {
        return npcs.get(id);
    }

    public boolean exists(String id) {
        return npcs.containsKey(id);
    }

    public Collection<NpcData> getAll() {
        return Collections.unmodifiableCollection(npcs.values());
    }

    public boolean isStoryNpc(Entity entity) {
        return entity != null && entity.getPersistentDataContainer().has(npcIdKey, PersistentDataType.STRING);
    }

    public String getNpcId(Entity entity) {
        if (entity == null) return null;
        return entity.getPersistentDataContainer().get(npcIdKey, PersistentDataType.STRING);
    }

    /**
     * For mirror-skin NPCs there is no primary entity, so the first still-valid per-viewer
     * mannequin is returned instead; which one comes first depends on HashMap order.
     */
    public Entity getPrimaryEntity(String npcId) {
        SpawnedNpc sn = spawned.get(npcId);
        if (sn == null) return null;
        if (sn.primary != null && sn.primary.isValid()) return sn.primary;
        return sn.mirrorEntities.values().stream().filter(Entity::isValid).findFirst().orElse(null);
    }

    /**
     * Prefers the runtime position set by teleportRuntime and lookAt over the saved one; both are
     * cloned so callers cannot move the NPC by editing the result.
     */
    public Location getCurrentLocation(String npcId) {
        SpawnedNpc sn = spawned.get(npcId);
        if (sn != null && sn.currentLocation != null) {
            return sn.currentLocation.clone();
        }
        NpcData data = npcs.get(npcId);
        return data != null && data.getLocation() != null ? data.getLocation().clone() : null;
    }

    /**
     * Despawning first makes spawn safe to call again for the same NPC. It returns without adding
     * an entry when the world or chunk is missing, leaving the NPC to onChunkLoaded.
     */
    public void spawn(NpcData data) {
        despawn(data.getId());
        Location loc = data.getLocation();
        if (loc == null || loc.getWorld() == null) return;

        if (!loc.isChunkLoaded()) return;

        SpawnedNpc sn = new SpawnedNpc();
        sn.currentLocation = loc.clone();
        // Registered before any entity is made because spawnMobEntity and spawnMannequinEntity
        // look this entry up to attach a sitting mount.
        spawned.put(data.getId(), sn);

        if (data.getEntityType() == EntityType.MANNEQUIN && data.getSkin().getSource() == SkinSource.MIRROR) {
            // Mirror skins need one mannequin per viewer, each wearing that viewer's own skin
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                // Only viewers already in the NPC's world get a copy here; players who join later
                // get theirs from onPlayerJoin.
                if (viewer.getWorld().equals(loc.getWorld())) {
                    spawnMirrorFor(data, sn, viewer);
                }
            }
        } else if (data.getEntityType() == EntityType.MANNEQUIN) {
            // Spawns with the default profile so the body appears at once; the configured skin is
            // resolved off the main thread and applied later by applySkinAsync.
            Mannequin mannequin = spawnMannequinEntity(data, loc, Mannequin.defaultProfile(), true);
            sn.primary = mannequin;
            applySkinAsync(data, mannequin);
        } else {
            sn.primary = spawnMobEntity(data, loc);
        }

        spawnExtraHologram(data, sn, loc);
    }

    /**
     * Centers the saved location on its block and snaps its height, then saves and respawns.
     * Example: at (10.3, 64.7, -5.8) with a solid highest block at y 64, the distance to 65.0 is
     * 0.3, within 2.5, so y becomes 65.0; x becomes 10.5 and z becomes -5.5 because getBlockZ
     * floors -5.8 to -6.
     */
    public void alignBlockCenter(NpcData data) {
        Location loc = data.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        int bx = loc.getBlockX();
        int bz = loc.getBlockZ();
        double y = loc.getY();
        int topY = loc.getWorld().getHighestBlockYAt(bx, bz);
        Block top = loc.getWorld().getBlockAt(bx, topY, bz);
        // Snap onto the surface block if it is close enough, otherwise to the current block level
        if (Math.abs(y - (topY + 1.0)) <= 2.5 && top.getType().isSolid()) {
            y = topY + 1.0;
        } else {
            y = Math.floor(y);
        }
        loc.setX(bx + 0.5);
        loc.setY(y);
        loc.setZ(bz + 0.5);
        save(data);
        respawn(data);
    }

    /**
     * Rounds yaw to the nearest multiple of 45 and levels pitch. Example: yaw 100 gives 100 / 45 ≈
     * 2.22, rounded to 2, so 90; yaw -160 gives ≈ -3.56, rounded to -4, so -180.
     */
    public void alignRotation45(NpcData data) {
        Location loc = data.getLocation();
        if (loc == null) return;
        float yaw = Math.round(loc.getYaw() / 45.0F) * 45.0F;
        loc.setYaw(yaw);
        loc.setPitch(0.0F);
        save(data);
        respawn(data);
    }

    /**
     * Builds a frozen, silent, invulnerable mob from the saved settings; it is not persistent, so
     * it is never written with the chunk and is always recreated by this class.
     */
    private LivingEntity spawnMobEntity(NpcData data, Location loc) {
        Entity raw = loc.getWorld().spawnEntity(loc, data.getEntityType());
        if (raw instanceof LivingEntity living) {
            living.setPersistent(false);
            living.setInvulnerable(true);
            living.setSilent(true);
            living.setRemoveWhenFarAway(false);
            living.setCollidable(data.isCollidable());
            living.setAI(false);
            living.setGravity(false);
            living.customName(TextUtil.parse(data.getDisplayName()));
            living.setCustomNameVisible(data.isShowName());
            living.setGlowing(data.isGlowing());
            living.setRotation(loc.getYaw(), loc.getPitch());
            if (living instanceof Ageable ageable) {
                if (data.isBaby()) ageable.setBaby(); else ageable.setAdult();
                ageable.setAgeLock(true);
            }
            // The stored profession is lower-cased and looked up as a minecraft key; a name with
            // no registry entry leaves the villager's profession as spawned.
            if (living instanceof Villager villager && !data.getVillagerProfession().isEmpty()) {
                String key = data.getVillagerProfession().trim().toLowerCase(Locale.ROOT);
                Villager.Profession prof = Registry.VILLAGER_PROFESSION.get(NamespacedKey.minecraft(key));
                if (prof != null) villager.setProfession(prof);
            }
            AttributeInstance scaleAttr = living.getAttribute(Attribute.SCALE);
            if (scaleAttr != null) scaleAttr.setBaseValue(data.getScale());
            EntityEquipment eq = living.getEquipment();
            if (eq != null) {
                for (Map.Entry<EquipmentSlot, ItemStack> e : data.getEquipment().entrySet()) {
                    // Items are cloned so the live entity never shares an ItemStack with the saved
                    // NpcData.
                    if (e.getValue() != null) eq.setItem(e.getKey(), e.getValue().clone());
                }
            }
            if (data.getPose() != NpcPoseMode.SITTING) {
                living.setPose(data.getPose().getBukkitPose(), true);
            } else {
                // Sitting is done by riding an invisible marker armor stand
                SpawnedNpc sn = spawned.get(data.getId());
                if (sn != null) {
                    // The mount sits 0.55 blocks below the NPC's location and carries the same id
                    // tag, so cleanup and forced kills remove it too.
                    ArmorStand mount = loc.getWorld().spawn(loc.clone().subtract(0.0, 0.55, 0.0), ArmorStand.class, stand -> {
                        stand.setMarker(true);
                        stand.setInvisible(true);
                        stand.setGravity(false);
                        stand.setInvulnerable(true);
                        stand.setPersistent(false);
                        stand.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, data.getId());
                    });
                    mount.addPassenger(living);
                    sn.sitMount = mount;
                }
            }
            living.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, data.getId());
            return living;
        }
        // A type that does not spawn a living entity is removed and replaced by a mannequin with
        // the default profile; no skin is resolved for that fallback.
        raw.remove();
        return spawnMannequinEntity(data, loc, Mannequin.defaultProfile(), true);
    }

    public void respawn(NpcData data) {
        spawn(data);
    }

    /**
     * Besides the tracked entities, removes every entity in every loaded world tagged with this
     * id, catching copies that are no longer in the spawned map, and then has the movement
     * controller reset its state for the id.
     */
    public void forceKillOnly(String id) {
        despawn(id);
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                String tag = entity.getPersistentDataContainer().get(npcIdKey, PersistentDataType.STRING);
                if (id.equals(tag)) {
                    entity.remove();
                }
            }
        }
        plugin.getNpcMovementController().resetState(id);
    }

    /**
     * Does nothing for an unknown id, so a stray id cannot trigger a world-wide entity scan.
     */
    public void forceKillAndRespawn(String id) {
        NpcData data = npcs.get(id);
        if (data == null) return;
        forceKillOnly(id);
        spawn(data);
    }

    /**
     * Uses the runtime position when there is one, so a mannequin added for a late viewer appears
     * where the moving NPC is now rather than at its saved spot.
     */
    private void spawnMirrorFor(NpcData data, SpawnedNpc sn, Player viewer) {
        Location loc = sn.currentLocation != null ? sn.currentLocation : data.getLocation();
        if (loc == null || loc.getWorld() == null) return;
        // Spawned hidden by default and then shown to this viewer alone, so each player sees only
        // their own copy.
        Mannequin m = spawnMannequinEntity(data, loc, SkinResolverService.fromViewer(viewer), false);
        viewer.showEntity(plugin, m);
        sn.mirrorEntities.put(viewer.getUniqueId(), m);
    }

    /**
     * Shared builder for mannequin bodies: all setup runs inside the spawn callback, before the
     * entity is added to the world. The skin-part flags start from all parts on, and each is then
     * set from the saved data.
     */
    private Mannequin spawnMannequinEntity(NpcData data, Location loc, ResolvableProfile profile, boolean visibleByDefault) {
        Mannequin m = loc.getWorld().spawn(loc, Mannequin.class, entity -> {
            entity.setVisibleByDefault(visibleByDefault);
            entity.setPersistent(false);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setRemoveWhenFarAway(false);
            entity.setCollidable(data.isCollidable());
            entity.setAI(false);
            // Only static NPCs are made immovable; other movement modes leave the mannequin free
            // to be teleported along routes.
            entity.setImmovable(data.getMovementMode() == NpcMovementMode.STATIC);
            entity.setProfile(profile);
            entity.customName(TextUtil.parse(data.getDisplayName()));
            entity.setCustomNameVisible(data.isShowName());
            // An empty description is stored as no description rather than as an empty parsed
            // text.
            entity.setDescription(data.getDescription().isEmpty() ? null : TextUtil.parse(data.getDescription()));
            entity.setMainHand(data.getMainHand());
            entity.setGlowing(data.isGlowing());
            entity.setRotation(loc.getYaw(), loc.getPitch());
            SkinParts.Mutable parts = SkinParts.allParts();
            parts.setCapeEnabled(data.isCapeEnabled());
            parts.setJacketEnabled(data.isJacketEnabled());
            parts.setLeftSleeveEnabled(data.isLeftSleeveEnabled());
            parts.setRightSleeveEnabled(data.isRightSleeveEnabled());
            parts.setLeftPantsEnabled(data.isLeftPantsEnabled());
            parts.setRightPantsEnabled(data.isRightPantsEnabled());
            parts.setHatsEnabled(data.isHatEnabled());
            entity.setSkinParts(parts);
            AttributeInstance scaleAttr = entity.getAttribute(Attribute.SCALE);
            if (scaleAttr != null) scaleAttr.setBaseValue(data.getScale());
            EntityEquipment eq = entity.getEquipment();
            if (eq != null) {
                for (Map.Entry<EquipmentSlot, ItemStack> e : data.getEquipment().entrySet()) {
                    if (e.getValue() != null) eq.setItem(e.getKey(), e.getValue().clone());
                }
            }
            if (data.getPose() != NpcPoseMode.SITTING) {
                entity.setPose(data.getPose().getBukkitPose(), true);
            }
            entity.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, data.getId());
        });
        // Only the shared, visible-to-all mannequin gets a sitting mount; per-viewer mirror copies
        // never sit, and sitMount holds a single stand.
        if (data.getPose() == NpcPoseMode.SITTING && visibleByDefault) {
            SpawnedNpc sn = spawned.get(data.getId());
            if (sn != null) {
                ArmorStand mount = loc.getWorld().spawn(loc.clone().subtract(0.0, 0.55, 0.0), ArmorStand.class, stand -> {
                    stand.setMarker(true);
                    stand.setInvisible(true);
                    stand.setGravity(false);
                    stand.setInvulnerable(true);
                    stand.setPersistent(false);
                    stand.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, data.getId());
                });
                mount.addPassenger(m);
                sn.sitMount = mount;
            }
        }
        return m;
    }

    /**
     * Joins the lines with newlines into a single text display placed 2.35 blocks times the scale
     * above the NPC; at scale 2.0 that is 4.7 blocks. With no lines, no display is made and
     * extraHologram stays null.
     */
    private void spawnExtraHologram(NpcData data, SpawnedNpc sn, Location loc) {
        if (data.getExtraHologramLines().isEmpty() || loc.getWorld() == null) return;
        String joined = String.join("\n", data.getExtraHologramLines());
        Location holoLoc = loc.clone().add(0.0, 2.35 * data.getScale(), 0.0);
        sn.extraHologram = loc.getWorld().spawn(holoLoc, TextDisplay.class, td -> {
            td.setBillboard(Display.Billboard.CENTER);
            td.setPersistent(false);
            td.setSeeThrough(false);
            td.text(TextUtil.parse(joined));
            td.getPersistentDataContainer().set(npcIdKey, PersistentDataType.STRING, data.getId());
        });
    }

    /**
     * Resolution runs asynchronously; the result is handed back to the main thread through the
     * scheduler before touching the entity. The target is checked again because it may have been
     * despawned while the skin was loading.
     */
    public void applySkinAsync(NpcData data, Mannequin target) {
        plugin.getSkinResolverService().resolve(data.getSkin())
                .thenAccept(profile -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (target != null && target.isValid()) {
                        target.setProfile(profile);
                    }
                    // Saves when the skin config now holds a cached texture, so the texture is
                    // written to the file, unless the NPC was deleted or reloaded meanwhile.
                    if (data.getSkin().hasCachedTexture() && npcs.get(data.getId()) == data) {
                        save(data);
                    }
                }))
                .exceptionally(ex -> {
                    // Failures are only logged; the mannequin keeps the default profile it was
                    // spawned with.
                    plugin.getLogger().warning("Failed to load skin for NPC " + data.getId() + ": " + ex.getMessage());
                    return null;
                });
    }

    /**
     * Removing the entry first makes a second call a no-op, and everything the NPC owns (mount,
     * body, mirror copies, hologram) goes in one pass.
     */
    public void despawn(String id) {
        SpawnedNpc sn = spawned.remove(id);
        if (sn == null) return;
        if (sn.sitMount != null && sn.sitMount.isValid()) {
            sn.sitMount.remove();
        }
        if (sn.primary != null && sn.primary.isValid()) {
            sn.primary.remove();
        }
        for (Mannequin m : sn.mirrorEntities.values()) {
            if (m != null && m.isValid()) m.remove();
        }
        sn.mirrorEntities.clear();
        if (sn.extraHologram != null && sn.extraHologram.isValid()) {
            sn.extraHologram.remove();
        }
    }

    public void despawnAll() {
        // The keys are copied because despawn removes entries from the map being looped over,
        // which would otherwise throw ConcurrentModificationException.
        for (String id : List.copyOf(spawned.keySet())) {
            despawn(id);
        }
    }

    /**
     * Removes every tagged entity in all loaded worlds but leaves the spawned map alone, so
     * callers clear it first, as loadAll does with despawnAll.
     */
    public void cleanupOrphans() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getPersistentDataContainer().has(npcIdKey, PersistentDataType.STRING)) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * Respawns NPCs whose saved block falls in the loaded chunk. Chunk coordinates come from
     * shifting block coordinates right by 4, so block x 33 is chunk 2 and block x -1 is chunk -1.
     */
    public void onChunkLoaded(Chunk chunk) {
        for (NpcData data : npcs.values()) {
            Location loc = data.getLocation();
            if (loc == null || !chunk.getWorld().equals(loc.getWorld())) continue;
            if ((loc.getBlockX() >> 4) != chunk.getX() || (loc.getBlockZ() >> 4) != chunk.getZ()) continue;
            SpawnedNpc sn = spawned.get(data.getId());
            // Skip NPCs whose entities are still alive
            if (sn != null && (data.getEntityType() == EntityType.MANNEQUIN && data.getSkin().getSource() == SkinSource.MIRROR
                    ? sn.mirrorEntities.values().stream().anyMatch(Mannequin::isValid)
                    : (sn.primary != null && sn.primary.isValid()))) {
                continue;
            }
            spawn(data);
        }
    }

    /**
     * Only mirror-skin mannequins that are already spawned and in the player's world get a copy
     * for the new player.
     */
    public void onPlayerJoin(Player player) {
        for (NpcData data : npcs.values()) {
            if (data.getEntityType() != EntityType.MANNEQUIN) continue;
            if (data.getSkin().getSource() != SkinSource.MIRROR) continue;
            SpawnedNpc sn = spawned.get(data.getId());
            if (sn == null) continue;
            if (data.getLocation() == null || !player.getWorld().equals(data.getLocation().getWorld())) continue;
            spawnMirrorFor(data, sn, player);
        }
    }

    /**
     * Drops the leaving player's mirror copy from every NPC so the map no longer holds their UUID
     * and the entity is removed.
     */
    public void onPlayerQuit(Player player) {
        for (SpawnedNpc sn : spawned.values()) {
            Mannequin m = sn.mirrorEntities.remove(player.getUniqueId());
            if (m != null && m.isValid()) m.remove();
        }
    }

    /**
     * Moves all live entities of the NPC without changing or saving its NpcData, so a reload or
     * respawn puts it back at its saved spot. The mount is kept 0.55 below and the hologram 2.35
     * times scale above, matching their offsets at spawn.
     */
    public void teleportRuntime(String npcId, Location loc) {
        NpcData data = npcs.get(npcId);
        SpawnedNpc sn = spawned.get(npcId);
        if (data == null || sn == null || loc == null) return;
        sn.currentLocation = loc.clone();
        if (sn.sitMount != null && sn.sitMount.isValid()) {
            sn.sitMount.teleport(loc.clone().subtract(0.0, 0.55, 0.0));
        }
        if (sn.primary != null && sn.primary.isValid()) {
            sn.primary.teleport(loc);
        }
        for (Mannequin m : sn.mirrorEntities.values()) {
            if (m != null && m.isValid()) m.teleport(loc);
        }
        if (sn.extraHologram != null && sn.extraHologram.isValid()) {
            sn.extraHologram.teleport(loc.clone().add(0.0, 2.35 * data.getScale(), 0.0));
        }
    }

    /**
     * Works on a clone so the caller's location keeps its own yaw and pitch.
     */
    public void moveRuntimeStep(String npcId, Location nextLoc, float yaw, float pitch) {
        Location target = nextLoc.clone();
        target.setYaw(yaw);
        target.setPitch(pitch);
        teleportRuntime(npcId, target);
    }

    /**
     * Turns the body and mirror copies toward the target and stores the angles in the runtime
     * position; mount and hologram are not rotated. Example: a target level with the eye point
     * 1.62 above the feet gives pitch 0.
     */
    public void lookAt(String npcId, Location target) {
        SpawnedNpc sn = spawned.get(npcId);
        if (sn == null || sn.currentLocation == null || target == null) return;
        // Direction from the NPC's eye height to the target
        Vector dir = target.toVector().subtract(sn.currentLocation.toVector().add(new Vector(0.0, 1.62, 0.0)));
        // A squared length under 0.0001 means the target is within 0.01 blocks of the eye point,
        // and the orientation is left unchanged.
        if (dir.lengthSquared() < 0.0001) return;
        Location oriented = sn.currentLocation.clone();
        oriented.setDirection(dir);
        sn.currentLocation.setYaw(oriented.getYaw());
        sn.currentLocation.setPitch(oriented.getPitch());
        if (sn.primary != null && sn.primary.isValid()) {
            sn.primary.setRotation(oriented.getYaw(), oriented.getPitch());
        }
        for (Mannequin m : sn.mirrorEntities.values()) {
            if (m != null && m.isValid()) m.setRotation(oriented.getYaw(), oriented.getPitch());
        }
    }

    /**
     * The pose is applied to the live entities only and is not stored, so the next spawn uses the
     * saved pose again.
     */
    public void applyTemporaryPose(String npcId, NpcPoseMode mode) {
        SpawnedNpc sn = spawned.get(npcId);
        if (sn == null || mode == null) return;
        if (sn.primary != null && sn.primary.isValid()) {
            sn.primary.setPose(mode.getBukkitPose(), true);
        }
        for (Mannequin m : sn.mirrorEntities.values()) {
            if (m != null && m.isValid()) m.setPose(mode.getBukkitPose(), true);
        }
    }

    public void swingHand(String npcId) {
        SpawnedNpc sn = spawned.get(npcId);
        if (sn == null) return;
        if (sn.primary != null && sn.primary.isValid()) {
            sn.primary.swingMainHand();
        }
        for (Mannequin m : sn.mirrorEntities.values()) {
            if (m != null && m.isValid()) m.swingMainHand();
        }
    }

    /**
     * Bukkit's loadConfiguration is used, so deserialize receives the parsed section; any
     * exception it throws reaches the caller, which loadAll logs per file.
     */
    public static NpcData loadFromFile(String id, File file) {
        return deserialize(id, YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Every key has a default, so a file with missing keys still yields a complete NpcData; a
     * missing skin, skin-parts, movement or click-binding section leaves NpcData's own values for
     * that part.
     */
    public static NpcData deserialize(String id, ConfigurationSection yaml) {
        NpcData d = new NpcData(id);
        // With no display-name key the id itself is shown, wrapped in the gold tag, e.g.
        // "<gold>guard".
        d.setDisplayName(yaml.getString("display-name", "<gold>" + id));
        d.setDescription(yaml.getString("description", ""));
        d.setExtraHologramLines(yaml.getStringList("extra-hologram-lines"));
        d.setShowName(yaml.getBoolean("show-name", true));
        d.setLocation(LocationCodec.read(yaml.getConfigurationSection("location")));

        ConfigurationSection skinSec = yaml.getConfigurationSection("skin");
        if (skinSec != null) {
            SkinConfig sc = new SkinConfig();
            sc.setSource(parseEnum(SkinSource.class, skinSec.getString("source"), SkinSource.NICK));
            sc.setValue(skinSec.getString("value", "Steve"));
            sc.setCachedTextureValue(skinSec.getString("cached-value", ""));
            sc.setCachedTextureSignature(skinSec.getString("cached-signature", ""));
            d.setSkin(sc);
        }
        ConfigurationSection partsSec = yaml.getConfigurationSection("skin-parts");
        if (partsSec != null) {
            d.setCapeEnabled(partsSec.getBoolean("cape", true));
            d.setJacketEnabled(partsSec.getBoolean("jacket", true));
            d.setLeftSleeveEnabled(partsSec.getBoolean("left-sleeve", true));
            d.setRightSleeveEnabled(partsSec.getBoolean("right-sleeve", true));
            d.setLeftPantsEnabled(partsSec.getBoolean("left-pants", true));
            d.setRightPantsEnabled(partsSec.getBoolean("right-pants", true));
            d.setHatEnabled(partsSec.getBoolean("hat", true));
        }
        d.setEntityType(parseEnum(EntityType.class, yaml.getString("entity-type"), EntityType.MANNEQUIN));
        d.setBaby(yaml.getBoolean("baby", false));
        d.setVillagerProfession(yaml.getString("villager-profession", "NONE"));
        d.setSpeechRadius(yaml.getDouble("speech-radius", 12.0));
        d.setMainHand(parseEnum(MainHand.class, yaml.getString("main-hand"), MainHand.RIGHT));
        d.setPose(parseEnum(NpcPoseMode.class, yaml.getString("pose"), NpcPoseMode.STANDING));
        d.setScale(yaml.getDouble("scale", 1.0));
        d.setGlowing(yaml.getBoolean("glowing", false));
        d.setLookAtPlayer(yaml.getBoolean("look-at-player", true));
        d.setLookRadius(yaml.getDouble("look-radius", 8.0));
        d.setCollidable(yaml.getBoolean("collidable", false));
        d.setClickSound(yaml.getString("click-sound", "ENTITY_VILLAGER_YES"));
        d.setTags(yaml.getStringList("tags"));

        ConfigurationSection eqSec = yaml.getConfigurationSection("equipment");
        if (eqSec != null) {
            for (String slotName : eqSec.getKeys(false)) {
                try {
                    // Slot names must match the EquipmentSlot constant exactly; an unknown name
                    // throws and that entry is skipped without failing the load.
                    EquipmentSlot slot = EquipmentSlot.valueOf(slotName);
                    ItemStack item = eqSec.getItemStack(slotName);
                    if (item != null) d.getEquipment().put(slot, item);
                } catch (IllegalArgumentException ignored) {}
            }
        }

        ConfigurationSection moveSec = yaml.getConfigurationSection("movement");
        if (moveSec != null) {
            d.setMovementMode(parseEnum(NpcMovementMode.class, moveSec.getString("mode"), NpcMovementMode.STATIC));
            d.setMoveSpeed(moveSec.getDouble("speed", 1.0));
            d.setRouteLoopMode(parseEnum(RouteLoopMode.class, moveSec.getString("loop-mode"), RouteLoopMode.LOOP));
            d.setWanderRadius(moveSec.getDouble("wander-radius", 5.0));
            ConfigurationSection wps = moveSec.getConfigurationSection("waypoints");
            if (wps != null) {
                List<String> keys = new ArrayList<>(wps.getKeys(false));
                // Numeric keys sort by value, anything else falls back to text order
                keys.sort((a, b) -> {
                    try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); }
                    catch (NumberFormatException e) { return a.compareTo(b); }
                });
                for (String key : keys) {
                    ConfigurationSection ws = wps.getConfigurationSection(key);
                    // A waypoint key holding a plain value instead of a section is skipped.
                    if (ws == null) continue;
                    NpcWaypoint wp = new NpcWaypoint();
                    wp.setLocation(LocationCodec.read(ws.getConfigurationSection("location")));
                    wp.setPauseSeconds(ws.getDouble("pause-seconds", 2.0));
                    wp.setStopAtPoint(ws.getBoolean("stop-at-point", true));
                    wp.setSayText(ws.getString("say-text", ""));
                    d.getWaypoints().add(wp);
                }
            }
        }

        ConfigurationSection bindSec = yaml.getConfigurationSection("click-binding");
        if (bindSec != null) {
            NpcClickBinding cb = new NpcClickBinding();
            cb.setDialogueId(bindSec.getString("dialogue-id", ""));
            cb.setQuestId(bindSec.getString("quest-id", ""));
            cb.setCutsceneId(bindSec.getString("cutscene-id", ""));
            cb.setGreetingMessage(bindSec.getString("greeting-message", ""));
            cb.setCommands(bindSec.getStringList("commands"));
            d.setClickBinding(cb);
        }
        return d;
    }

    /**
     * Writes the same keys that deserialize reads, so a save and reload round-trips the settings.
     * Empty cached texture values and empty say-text are left out, and deserialize reads them back
     * as empty strings.
     */
    public static void serialize(NpcData d, YamlConfiguration yaml) {
        yaml.set("display-name", d.getDisplayName());
        yaml.set("description", d.getDescription());
        yaml.set("extra-hologram-lines", d.getExtraHologramLines());
        yaml.set("show-name", d.isShowName());
        LocationCodec.write(yaml.createSection("location"), d.getLocation());

        ConfigurationSection skinSec = yaml.createSection("skin");
        skinSec.set("source", d.getSkin().getSource().name());
        skinSec.set("value", d.getSkin().getValue());
        // The signature is written only together with a non-empty cached value, so a value-less
        // signature is never saved.
        if (!d.getSkin().getCachedTextureValue().isEmpty()) {
            skinSec.set("cached-value", d.getSkin().getCachedTextureValue());
            skinSec.set("cached-signature", d.getSkin().getCachedTextureSignature());
        }

        ConfigurationSection partsSec = yaml.createSection("skin-parts");
        partsSec.set("cape", d.isCapeEnabled());
        partsSec.set("jacket", d.isJacketEnabled());
        partsSec.set("left-sleeve", d.isLeftSleeveEnabled());
        partsSec.set("right-sleeve", d.isRightSleeveEnabled());
        partsSec.set("left-pants", d.isLeftPantsEnabled());
        partsSec.set("right-pants", d.isRightPantsEnabled());
        partsSec.set("hat", d.isHatEnabled());

        yaml.set("entity-type", d.getEntityType().name());
        yaml.set("baby", d.isBaby());
        yaml.set("villager-profession", d.getVillagerProfession());
        yaml.set("speech-radius", d.getSpeechRadius());
        yaml.set("main-hand", d.getMainHand().name());
        yaml.set("pose", d.getPose().name());
        yaml.set("scale", d.getScale());
        yaml.set("glowing", d.isGlowing());
        yaml.set("look-at-player", d.isLookAtPlayer());
        yaml.set("look-radius", d.getLookRadius());
        yaml.set("collidable", d.isCollidable());
        yaml.set("click-sound", d.getClickSound());
        yaml.set("tags", d.getTags());

        ConfigurationSection eqSec = yaml.createSection("equipment");
        for (Map.Entry<EquipmentSlot, ItemStack> e : d.getEquipment().entrySet()) {
            // Null items are skipped, so an empty slot reads back as absent rather than as a null
            // entry.
            if (e.getValue() != null) {
                eqSec.set(e.getKey().name(), e.getValue());
            }
        }

        ConfigurationSection moveSec = yaml.createSection("movement");
        moveSec.set("mode", d.getMovementMode().name());
        moveSec.set("speed", d.getMoveSpeed());
        moveSec.set("loop-mode", d.getRouteLoopMode().name());
        moveSec.set("wander-radius", d.getWanderRadius());
        ConfigurationSection wps = moveSec.createSection("waypoints");
        // Waypoints are written under their list index as keys 0, 1, 2 and so on, which the
        // numeric sort in deserialize restores to the same order.
        for (int i = 0; i < d.getWaypoints().size(); i++) {
            NpcWaypoint wp = d.getWaypoints().get(i);
            ConfigurationSection ws = wps.createSection(String.valueOf(i));
            LocationCodec.write(ws.createSection("location"), wp.getLocation());
            ws.set("pause-seconds", wp.getPauseSeconds());
            ws.set("stop-at-point", wp.isStopAtPoint());
            if (!wp.getSayText().isEmpty()) ws.set("say-text", wp.getSayText());
        }

        ConfigurationSection bindSec = yaml.createSection("click-binding");
        NpcClickBinding cb = d.getClickBinding();
        bindSec.set("dialogue-id", cb.getDialogueId());
        bindSec.set("quest-id", cb.getQuestId());
        bindSec.set("cutscene-id", cb.getCutsceneId());
        bindSec.set("greeting-message", cb.getGreetingMessage());
        bindSec.set("commands", cb.getCommands());
    }

    /**
     * Matching ignores case and surrounding spaces, so " sitting " finds SITTING; null, blank or
     * unknown text returns the given default instead of throwing.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> cls, String raw, E def) {
        if (raw == null || raw.isBlank()) return def;
        try {
            return Enum.valueOf(cls, raw.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Runtime-only state for one spawned NPC: primary is null for mirror-skin NPCs, the hologram
     * and mount are null when not used, and currentLocation follows movement and look changes
     * without being saved.
     */
    private static final class SpawnedNpc {
        LivingEntity primary;
        // Per-viewer mannequins for mirror skins, keyed by viewer UUID
        final Map<UUID, Mannequin> mirrorEntities = new HashMap<>();
        TextDisplay extraHologram;
        ArmorStand sitMount;
        Location currentLocation;
    }
}
