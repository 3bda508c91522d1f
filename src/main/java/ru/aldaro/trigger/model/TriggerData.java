/*
 * Holds one trigger: a zone (a box between two inclusive block corners, a sphere around a centre,
 * the centre's block, or the first join), the gates checked before it fires (enabled, once per
 * player, cooldown, legacy permission and quest fields, conditions) and the actions it runs. Box
 * and centre are both kept whatever the shape, and setting either also sets the world. Null
 * strings become "", the list setters copy, and the getters return the live lists.
 */
package ru.aldaro.trigger.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;

import ru.aldaro.quest.model.QuestStatus;

public final class TriggerData {

    private final String id;
    private String displayName;
    private boolean enabled = true;
    private TriggerShape shape = TriggerShape.SPHERE;
    private String worldName = "world";
    private double x1, y1, z1, x2, y2, z2;
    private double cx, cy, cz;
    private double radius = 3.5D;
    private boolean oncePerPlayer;
    private long cooldownSeconds = 10;
    private String requiredPermission = "";
    private String requiredQuestId = "";
    private QuestStatus requiredQuestStatus = QuestStatus.ACTIVE;
    private List<TriggerCondition> conditions = new ArrayList<>();

    // Actions
    private String cutsceneId = "";
    private String dialogueId = "";
    private String questId = "";
    private String message = "";
    private String title = "";
    private String subtitle = "";
    private String sound = "";
    private List<String> commands = new ArrayList<>();

    public TriggerData(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String getId() { return id; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = nz(displayName); }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public TriggerShape getShape() { return shape; }
    public void setShape(TriggerShape shape) { this.shape = shape == null ? TriggerShape.SPHERE : shape; }

    public String getWorldName() { return worldName; }
    public void setWorldName(String worldName) { this.worldName = nz(worldName); }

    public double getX1() { return x1; }
    public double getY1() { return y1; }
    public double getZ1() { return z1; }
    public double getX2() { return x2; }
    public double getY2() { return y2; }
    public double getZ2() { return z2; }

    public void setBox(String world, double x1, double y1, double z1, double x2, double y2, double z2) {
        setWorldName(world);
        this.x1 = x1; this.y1 = y1; this.z1 = z1;
        this.x2 = x2; this.y2 = y2; this.z2 = z2;
    }

    public double getCx() { return cx; }
    public double getCy() { return cy; }
    public double getCz() { return cz; }

    public void setCenter(String world, double x, double y, double z) {
        setWorldName(world);
        this.cx = x; this.cy = y; this.cz = z;
    }

    public double getRadius() { return radius; }
    /**
     * Clamped to 0.5..64, the range the editors offer, so their ±1 steps cannot leave it.
     */
    public void setRadius(double radius) { this.radius = Math.max(0.5, Math.min(64.0, radius)); }

    public boolean isOncePerPlayer() { return oncePerPlayer; }
    public void setOncePerPlayer(boolean oncePerPlayer) { this.oncePerPlayer = oncePerPlayer; }

    public long getCooldownSeconds() { return cooldownSeconds; }
    public void setCooldownSeconds(long cooldownSeconds) { this.cooldownSeconds = cooldownSeconds; }

    public String getRequiredPermission() { return requiredPermission; }
    public void setRequiredPermission(String permission) { this.requiredPermission = nz(permission); }

    public String getRequiredQuestId() { return requiredQuestId; }
    public void setRequiredQuestId(String questId) { this.requiredQuestId = nz(questId); }

    public QuestStatus getRequiredQuestStatus() { return requiredQuestStatus; }
    public void setRequiredQuestStatus(QuestStatus status) {
        this.requiredQuestStatus = status == null ? QuestStatus.ACTIVE : status;
    }

    public List<TriggerCondition> getConditions() { return conditions; }
    public void setConditions(List<TriggerCondition> conditions) {
        this.conditions = conditions != null ? new ArrayList<>(conditions) : new ArrayList<>();
    }

    public String getCutsceneId() { return cutsceneId; }
    public void setCutsceneId(String cutsceneId) { this.cutsceneId = nz(cutsceneId); }

    public String getDialogueId() { return dialogueId; }
    public void setDialogueId(String dialogueId) { this.dialogueId = nz(dialogueId); }

    public String getQuestId() { return questId; }
    public void setQuestId(String questId) { this.questId = nz(questId); }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = nz(message); }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = nz(title); }

    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = nz(subtitle); }

    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = nz(sound); }

    public List<String> getCommands() { return commands; }
    public void setCommands(List<String> commands) {
        this.commands = commands != null ? new ArrayList<>(commands) : new ArrayList<>();
    }

    /**
     * True when the location lies in this trigger's zone in the trigger's world: inside the box's
     * blocks, within the radius of the centre, or in the centre's block. FIRST_JOIN has no zone.
     */
    public boolean contains(Location loc) {
        if (loc.getWorld() == null || !loc.getWorld().getName().equals(worldName)) return false;
        return switch (shape) {
            case BOX -> within(loc.getBlockX(), x1, x2) && within(loc.getBlockY(), y1, y2) && within(loc.getBlockZ(), z1, z2);
            case SPHERE -> {
                double dx = loc.getX() - cx, dy = loc.getY() - cy, dz = loc.getZ() - cz;
                yield dx * dx + dy * dy + dz * dz <= radius * radius;
            }
            case BLOCK -> loc.getBlockX() == Math.floor(cx) && loc.getBlockY() == Math.floor(cy) && loc.getBlockZ() == Math.floor(cz);
            case FIRST_JOIN -> false;
        };
    }

    /**
     * Where an admin is sent: the middle of the box's floor, or the centre. Null for FIRST_JOIN;
     * the world is null when it is not loaded.
     */
    public Location getTeleportLocation() {
        if (shape == TriggerShape.FIRST_JOIN) return null;
        if (shape == TriggerShape.BOX) {
            return new Location(Bukkit.getWorld(worldName), (x1 + x2 + 1) / 2, Math.min(y1, y2), (z1 + z2 + 1) / 2);
        }
        return new Location(Bukkit.getWorld(worldName), cx, cy, cz);
    }

    public String formatCoords() {
        return formatCoords(TriggerShape.FIRST_JOIN.name());
    }

    public String formatCoords(String firstJoinLabel) {
        return switch (shape) {
            case BOX -> String.format(Locale.ROOT, "%s %.0f, %.0f, %.0f → %.0f, %.0f, %.0f", worldName, x1, y1, z1, x2, y2, z2);
            case SPHERE -> String.format(Locale.ROOT, "%s %.1f, %.1f, %.1f r=%.1f", worldName, cx, cy, cz, radius);
            case BLOCK -> String.format(Locale.ROOT, "%s %.0f, %.0f, %.0f", worldName, Math.floor(cx), Math.floor(cy), Math.floor(cz));
            case FIRST_JOIN -> firstJoinLabel;
        };
    }

    private static boolean within(int v, double a, double b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
