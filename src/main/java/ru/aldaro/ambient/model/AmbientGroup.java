/*
 * Holds the editable settings of one group of ambient entities keyed by an id: appearance and
 * entity type, wandering, spoken monologues, hostility, death and loot, and the spawn points that
 * share all of these. Every setter normalises its input, mapping null to a default or an empty
 * collection and clamping numbers into fixed ranges, so the getters always return non-null
 * collections and enum values and numbers within those ranges. List getters return the stored list
 * itself, so a caller that changes it changes the group. Spawn points are looked up and removed by
 * instance id.
 */
package ru.aldaro.ambient.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.npc.model.NpcPoseMode;

public final class AmbientGroup {

    private final String id;
    private String displayName;
    private boolean showName = true;
    private List<String> skinNicks = new ArrayList<>();

    /**
     * Defaults to MANNEQUIN, and setEntityType falls back to the same type for any rejected value.
     */
    private EntityType entityType = EntityType.MANNEQUIN;
    private boolean baby = false;
    /**
     * Kept as a plain string with "NONE" as default and null fallback; no setter here checks it
     * against real professions.
     */
    private String villagerProfession = "NONE";
    /**
     * An EnumMap keyed by slot, so each slot holds at most one item.
     */
    private Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private NpcPoseMode pose = NpcPoseMode.STANDING;
    private double scale = 1.0;
    private boolean glowing = false;
    private boolean lookAtPlayer = true;
    private double lookRadius = 8.0;

    private double wanderRadius = 7.0;
    private double moveSpeed = 1.0;

    private List<String> monologues = new ArrayList<>();
    private int monologueIntervalSeconds = 12;
    private double speechRadius = 10.0;
    private boolean scaleMonologuesByCount = true;

    private HostilityMode hostility = HostilityMode.PASSIVE;
    private double aggroRadius = 10.0;
    private double leashRadius = 18.0;
    private double attackDamage = 4.0;
    private int attackCooldownTicks = 20;

    private boolean killable = false;
    private double maxHealth = 20.0;
    private boolean canRespawn = true;
    private int respawnDelaySeconds = 15;
    private int dropXp = 5;
    private List<LootEntry> lootTable = new ArrayList<>();

    private List<AmbientSpawnPoint> spawns = new ArrayList<>();

    public AmbientGroup(String id) {
        this.id = id;
        // The default name is the id wrapped in gray tags, while setDisplayName falls back to the
        // bare id without tags.
        this.displayName = "<gray>" + id + "</gray>";
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // isBlank also rejects whitespace-only names, so "   " is replaced by the id.
        this.displayName = displayName != null && !displayName.isBlank() ? displayName : id;
    }

    public boolean isShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public List<String> getSkinNicks() {
        return skinNicks;
    }

    public void setSkinNicks(List<String> skinNicks) {
        // The copy keeps later edits to the caller's list out of the group, but getSkinNicks hands
        // out this copy directly.
        this.skinNicks = skinNicks != null ? new ArrayList<>(skinNicks) : new ArrayList<>();
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        // A type must be both alive and spawnable to be kept; null or a type failing either check
        // becomes MANNEQUIN.
        this.entityType = entityType != null && entityType.isAlive() && entityType.isSpawnable()
                ? entityType
                : EntityType.MANNEQUIN;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public String getVillagerProfession() {
        return villagerProfession;
    }

    public void setVillagerProfession(String prof) {
        this.villagerProfession = prof == null ? "NONE" : prof;
    }

    public Map<EquipmentSlot, ItemStack> getEquipment() {
        return equipment;
    }

    public void setEquipment(Map<EquipmentSlot, ItemStack> eq) {
        // Unlike the list setters, the map is stored as given rather than copied, so later changes
        // to the caller's map show up in the group.
        this.equipment = eq != null ? eq : new EnumMap<>(EquipmentSlot.class);
    }

    public NpcPoseMode getPose() {
        return pose;
    }

    public void setPose(NpcPoseMode pose) {
        this.pose = pose != null ? pose : NpcPoseMode.STANDING;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        // Clamps to 0.2..4.0: setScale(5.0) stores 4.0 and setScale(0.1) stores 0.2.
        this.scale = Math.max(0.2, Math.min(4.0, scale));
    }

    public boolean isGlowing() {
        return glowing;
    }

    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isLookAtPlayer() {
        return lookAtPlayer;
    }

    public void setLookAtPlayer(boolean lookAtPlayer) {
        this.lookAtPlayer = lookAtPlayer;
    }

    public double getLookRadius() {
        return lookRadius;
    }

    public void setLookRadius(double lookRadius) {
        this.lookRadius = Math.max(1.0, Math.min(32.0, lookRadius));
    }

    public double getWanderRadius() {
        return wanderRadius;
    }

    public void setWanderRadius(double wanderRadius) {
        // Zero is allowed here, unlike the other radii, which all have a positive lower bound.
        this.wanderRadius = Math.max(0.0, Math.min(48.0, wanderRadius));
    }

    public double getMoveSpeed() {
        return moveSpeed;
    }

    public void setMoveSpeed(double moveSpeed) {
        this.moveSpeed = Math.max(0.2, Math.min(4.0, moveSpeed));
    }

    public List<String> getMonologues() {
        return monologues;
    }

    public void setMonologues(List<String> monologues) {
        this.monologues = monologues != null ? new ArrayList<>(monologues) : new ArrayList<>();
    }

    public int getMonologueIntervalSeconds() {
        return monologueIntervalSeconds;
    }

    public void setMonologueIntervalSeconds(int sec) {
        // Clamps to 2..600 seconds: 1 becomes 2 and 1000 becomes 600.
        this.monologueIntervalSeconds = Math.max(2, Math.min(600, sec));
    }

    public double getSpeechRadius() {
        return speechRadius;
    }

    public void setSpeechRadius(double speechRadius) {
        this.speechRadius = Math.max(2.0, Math.min(48.0, speechRadius));
    }

    public boolean isScaleMonologuesByCount() {
        return scaleMonologuesByCount;
    }

    public void setScaleMonologuesByCount(boolean scaleMonologuesByCount) {
        this.scaleMonologuesByCount = scaleMonologuesByCount;
    }

    public HostilityMode getHostility() {
        return hostility;
    }

    public void setHostility(HostilityMode hostility) {
        this.hostility = hostility != null ? hostility : HostilityMode.PASSIVE;
    }

    public double getAggroRadius() {
        return aggroRadius;
    }

    public void setAggroRadius(double aggroRadius) {
        this.aggroRadius = Math.max(2.0, Math.min(40.0, aggroRadius));
    }

    public double getLeashRadius() {
        return leashRadius;
    }

    public void setLeashRadius(double leashRadius) {
        this.leashRadius = Math.max(4.0, Math.min(64.0, leashRadius));
    }

    public double getAttackDamage() {
        return attackDamage;
    }

    public void setAttackDamage(double attackDamage) {
        this.attackDamage = Math.max(0.0, Math.min(100.0, attackDamage));
    }

    public int getAttackCooldownTicks() {
        return attackCooldownTicks;
    }

    public void setAttackCooldownTicks(int ticks) {
        // Kept between 5 and 200 ticks, so the cooldown never drops below 5.
        this.attackCooldownTicks = Math.max(5, Math.min(200, ticks));
    }

    public boolean isKillable() {
        return killable;
    }

    public void setKillable(boolean killable) {
        this.killable = killable;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public void setMaxHealth(double maxHealth) {
        // Health stays between 1.0 and 1000.0, so it is never zero or negative.
        this.maxHealth = Math.max(1.0, Math.min(1000.0, maxHealth));
    }

    public boolean isCanRespawn() {
        return canRespawn;
    }

    public void setCanRespawn(boolean canRespawn) {
        this.canRespawn = canRespawn;
    }

    public int getRespawnDelaySeconds() {
        return respawnDelaySeconds;
    }

    public void setRespawnDelaySeconds(int sec) {
        // Clamps to 1..3600 seconds, so the delay is at most one hour.
        this.respawnDelaySeconds = Math.max(1, Math.min(3600, sec));
    }

    public int getDropXp() {
        return dropXp;
    }

    public void setDropXp(int dropXp) {
        this.dropXp = Math.max(0, Math.min(10000, dropXp));
    }

    public List<LootEntry> getLootTable() {
        return lootTable;
    }

    public void setLootTable(List<LootEntry> lootTable) {
        this.lootTable = lootTable != null ? new ArrayList<>(lootTable) : new ArrayList<>();
    }

    public List<AmbientSpawnPoint> getSpawns() {
        return spawns;
    }

    public void setSpawns(List<AmbientSpawnPoint> spawns) {
        this.spawns = spawns != null ? new ArrayList<>(spawns) : new ArrayList<>();
    }

    /**
     * Scans the spawns in list order and returns the first whose instance id matches; returns null
     * for a null id or when nothing matches.
     */
    public AmbientSpawnPoint findSpawn(String instanceId) {
        if (instanceId == null) {
            return null;
        }

        for (AmbientSpawnPoint sp : spawns) {
            // The comparison is made from the argument side, so a spawn point whose own instance
            // id is null never matches and cannot cause a NullPointerException.
            if (instanceId.equals(sp.getInstanceId())) {
                return sp;
            }
        }

        return null;
    }

    /**
     * Removes only the first spawn with the given id and reports whether one was removed; a null
     * id returns false without scanning.
     */
    public boolean removeSpawn(String instanceId) {
        if (instanceId == null) {
            return false;
        }

        // Removing through the iterator rather than the list avoids a
        // ConcurrentModificationException during the scan.
        Iterator<AmbientSpawnPoint> it = spawns.iterator();
        while (it.hasNext()) {
            if (instanceId.equals(it.next().getInstanceId())) {
                it.remove();
                return true;
            }
        }

        return false;
    }
}
