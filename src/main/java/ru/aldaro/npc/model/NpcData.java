/*
 * Holds everything stored about one NPC: id and name text, position, skin, entity type, appearance
 * toggles, equipment, movement settings and click actions. Setters enforce defaults and ranges,
 * turning nulls into defaults and clamping numbers, so readers need no checks. List, map and
 * location setters store copies, but getters return the live objects, so changes through a
 * getter's result go straight into this instance. copyAs builds a deep copy under a new id,
 * duplicating each mutable part so that the clone can be edited on its own.
 */
package ru.aldaro.npc.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;

public final class NpcData {

    /**
     * The id is fixed at construction; a different id only arises through copyAs or a new
     * instance.
     */
    private final String id;
    private String displayName;
    private String description = "";
    private List<String> extraHologramLines = new ArrayList<>();
    private boolean showName = true;

    /**
     * Stays null until setLocation is called; copyAs keeps the source's location when no new one
     * is given.
     */
    private Location location;
    /**
     * A new SkinConfig defaults to NICK with the value "Steve".
     */
    private SkinConfig skin = new SkinConfig();
    private EntityType entityType = EntityType.MANNEQUIN;
    private boolean baby = false;
    /**
     * Kept as plain text; "NONE" is both the initial value and the replacement for null.
     */
    private String villagerProfession = "NONE";
    private double speechRadius = 12.0D;

    // Visual appearance
    private boolean capeEnabled = true;
    private boolean jacketEnabled = true;
    private boolean leftSleeveEnabled = true;
    private boolean rightSleeveEnabled = true;
    private boolean leftPantsEnabled = true;
    private boolean rightPantsEnabled = true;
    private boolean hatEnabled = true;
    private MainHand mainHand = MainHand.RIGHT;
    private NpcPoseMode pose = NpcPoseMode.STANDING;
    private double scale = 1.0D;
    private boolean glowing = false;
    private boolean lookAtPlayer = true;
    private double lookRadius = 8.0D;
    private boolean collidable = false;
    private String clickSound = "ENTITY_VILLAGER_YES";
    private List<String> tags = new ArrayList<>();
    /**
     * The EnumMap iterates in slot declaration order, regardless of insertion order.
     */
    private Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

    // Movement & routes
    private NpcMovementMode movementMode = NpcMovementMode.STATIC;
    private double moveSpeed = 1.0D;
    private RouteLoopMode routeLoopMode = RouteLoopMode.LOOP;
    private List<NpcWaypoint> waypoints = new ArrayList<>();
    private double wanderRadius = 5.0D;

    private NpcClickBinding clickBinding = new NpcClickBinding();

    public NpcData(String id) {
        this.id = id;
        // An NPC with id "guard" starts as "<gold>guard</gold>". After setDisplayName with null or
        // blank text, it falls back to the bare id, without the tags.
        this.displayName = "<gold>" + id + "</gold>";
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) {
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }

    public String getDescription() { return description; }
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public List<String> getExtraHologramLines() { return extraHologramLines; }
    public void setExtraHologramLines(List<String> lines) {
        this.extraHologramLines = lines != null ? new ArrayList<>(lines) : new ArrayList<>();
    }

    public boolean isShowName() { return showName; }
    public void setShowName(boolean showName) { this.showName = showName; }

    public Location getLocation() { return location; }
    public void setLocation(Location location) {
        // Cloned so that later changes to the caller's Location do not move the NPC; getLocation,
        // however, returns the stored object itself.
        this.location = location != null ? location.clone() : null;
    }

    public SkinConfig getSkin() { return skin; }
    /**
     * The given config is stored without copying, so the caller and this NPC share it, including
     * any texture SkinResolverService writes onto it.
     */
    public void setSkin(SkinConfig skin) { this.skin = skin == null ? new SkinConfig() : skin; }

    public EntityType getEntityType() { return entityType; }
    public void setEntityType(EntityType entityType) {
        // null and any type whose isAlive() is false are replaced by MANNEQUIN.
        this.entityType = entityType != null && entityType.isAlive() ? entityType : EntityType.MANNEQUIN;
    }

    public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }

    public String getVillagerProfession() { return villagerProfession; }
    public void setVillagerProfession(String prof) { this.villagerProfession = prof == null ? "NONE" : prof; }

    public double getSpeechRadius() { return speechRadius; }
    /**
     * Clamped to 2–48: 100 is stored as 48 and 0 as 2.
     */
    public void setSpeechRadius(double speechRadius) { this.speechRadius = Math.max(2.0D, Math.min(48.0D, speechRadius)); }

    // Visual appearance getters/setters
    public boolean isCapeEnabled() { return capeEnabled; }
    public void setCapeEnabled(boolean v) { this.capeEnabled = v; }
    public boolean isJacketEnabled() { return jacketEnabled; }
    public void setJacketEnabled(boolean v) { this.jacketEnabled = v; }
    public boolean isLeftSleeveEnabled() { return leftSleeveEnabled; }
    public void setLeftSleeveEnabled(boolean v) { this.leftSleeveEnabled = v; }
    public boolean isRightSleeveEnabled() { return rightSleeveEnabled; }
    public void setRightSleeveEnabled(boolean v) { this.rightSleeveEnabled = v; }
    public boolean isLeftPantsEnabled() { return leftPantsEnabled; }
    public void setLeftPantsEnabled(boolean v) { this.leftPantsEnabled = v; }
    public boolean isRightPantsEnabled() { return rightPantsEnabled; }
    public void setRightPantsEnabled(boolean v) { this.rightPantsEnabled = v; }
    public boolean isHatEnabled() { return hatEnabled; }
    public void setHatEnabled(boolean v) { this.hatEnabled = v; }
    public MainHand getMainHand() { return mainHand; }
    public void setMainHand(MainHand v) { this.mainHand = v == null ? MainHand.RIGHT : v; }
    public NpcPoseMode getPose() { return pose; }
    public void setPose(NpcPoseMode v) { this.pose = v == null ? NpcPoseMode.STANDING : v; }
    public double getScale() { return scale; }
    /**
     * Clamped to 0.3–3.0: 5 becomes 3.0 and 0.1 becomes 0.3.
     */
    public void setScale(double v) { this.scale = Math.max(0.3, Math.min(3.0, v)); }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean v) { this.glowing = v; }
    public boolean isLookAtPlayer() { return lookAtPlayer; }
    public void setLookAtPlayer(boolean v) { this.lookAtPlayer = v; }
    public double getLookRadius() { return lookRadius; }
    /**
     * Clamped to 1–32.
     */
    public void setLookRadius(double v) { this.lookRadius = Math.max(1.0, Math.min(32.0, v)); }
    public boolean isCollidable() { return collidable; }
    public void setCollidable(boolean v) { this.collidable = v; }
    public String getClickSound() { return clickSound; }
    /**
     * null becomes "", not the initial "ENTITY_VILLAGER_YES".
     */
    public void setClickSound(String v) { this.clickSound = v == null ? "" : v; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> v) { this.tags = v != null ? new ArrayList<>(v) : new ArrayList<>(); }
    public Map<EquipmentSlot, ItemStack> getEquipment() { return equipment; }
    public void setEquipment(Map<EquipmentSlot, ItemStack> v) {
        // A new EnumMap is made each time, but the ItemStacks themselves are shared with the
        // caller's map, unlike copyAs, which clones each one.
        this.equipment = new EnumMap<>(EquipmentSlot.class);
        if (v != null) this.equipment.putAll(v);
    }

    public NpcMovementMode getMovementMode() { return movementMode; }
    public void setMovementMode(NpcMovementMode movementMode) {
        this.movementMode = movementMode == null ? NpcMovementMode.STATIC : movementMode;
    }

    public double getMoveSpeed() { return moveSpeed; }
    public void setMoveSpeed(double moveSpeed) {
        // Clamped to 0.2–2.5: 3.0 becomes 2.5.
        this.moveSpeed = Math.max(0.2D, Math.min(2.5D, moveSpeed));
    }

    public RouteLoopMode getRouteLoopMode() { return routeLoopMode; }
    public void setRouteLoopMode(RouteLoopMode routeLoopMode) {
        this.routeLoopMode = routeLoopMode == null ? RouteLoopMode.LOOP : routeLoopMode;
    }

    public List<NpcWaypoint> getWaypoints() { return waypoints; }
    public void setWaypoints(List<NpcWaypoint> waypoints) {
        // The list is copied but the waypoint objects are shared; copyAs copies each waypoint
        // instead.
        this.waypoints = waypoints != null ? new ArrayList<>(waypoints) : new ArrayList<>();
    }

    public double getWanderRadius() { return wanderRadius; }
    public void setWanderRadius(double wanderRadius) {
        // Clamped to 1–32.
        this.wanderRadius = Math.max(1.0D, Math.min(32.0D, wanderRadius));
    }

    public NpcClickBinding getClickBinding() { return clickBinding; }
    public void setClickBinding(NpcClickBinding clickBinding) {
        // Stored without copying, so the caller keeps a shared reference.
        this.clickBinding = clickBinding == null ? new NpcClickBinding() : clickBinding;
    }

    /**
     * Assigns fields directly, with no setters, so values are not clamped again; they are already
     * in range. Location: newLocation wins, otherwise a clone of this one, otherwise null.
     */
    public NpcData copyAs(String newId, Location newLocation) {
        NpcData copy = new NpcData(newId);
        // The display name is copied verbatim, not rebuilt from newId: copying "guard" as "guard2"
        // still shows "<gold>guard</gold>".
        copy.displayName = this.displayName;
        copy.description = this.description;
        copy.extraHologramLines = new ArrayList<>(this.extraHologramLines);
        copy.showName = this.showName;
        copy.location = newLocation != null ? newLocation.clone() : (this.location != null ? this.location.clone() : null);
        copy.skin = this.skin.copy();
        copy.entityType = this.entityType;
        copy.baby = this.baby;
        copy.villagerProfession = this.villagerProfession;
        copy.speechRadius = this.speechRadius;
        copy.capeEnabled = this.capeEnabled;
        copy.jacketEnabled = this.jacketEnabled;
        copy.leftSleeveEnabled = this.leftSleeveEnabled;
        copy.rightSleeveEnabled = this.rightSleeveEnabled;
        copy.leftPantsEnabled = this.leftPantsEnabled;
        copy.rightPantsEnabled = this.rightPantsEnabled;
        copy.hatEnabled = this.hatEnabled;
        copy.mainHand = this.mainHand;
        copy.pose = this.pose;
        copy.scale = this.scale;
        copy.glowing = this.glowing;
        copy.lookAtPlayer = this.lookAtPlayer;
        copy.lookRadius = this.lookRadius;
        copy.collidable = this.collidable;
        copy.clickSound = this.clickSound;
        copy.tags = new ArrayList<>(this.tags);
        for (Map.Entry<EquipmentSlot, ItemStack> e : this.equipment.entrySet()) {
            // Slots with null stacks are skipped; the rest are cloned into the copy's fresh
            // EnumMap.
            if (e.getValue() != null) copy.equipment.put(e.getKey(), e.getValue().clone());
        }
        copy.movementMode = this.movementMode;
        copy.moveSpeed = this.moveSpeed;
        copy.routeLoopMode = this.routeLoopMode;
        for (NpcWaypoint wp : this.waypoints) {
            copy.waypoints.add(wp.copy());
        }
        copy.wanderRadius = this.wanderRadius;
        copy.clickBinding = this.clickBinding.copy();
        return copy;
    }
}
