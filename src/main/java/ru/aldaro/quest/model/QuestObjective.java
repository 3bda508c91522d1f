/*
 * Holds one quest objective: a type id from the objective registry, a target whose format the
 * type defines, the amount needed and a description. reach_location objectives also use a
 * location, which may be null, and a radius. Defaults: talk_npc, amount 1, radius 4.0; null
 * strings become "".
 */
package ru.aldaro.quest.model;

import org.bukkit.Location;

public final class QuestObjective {

    private final String id;
    private String typeId = "talk_npc";
    private String target = "";
    private int amount = 1;
    private String description = "";
    private Location location;
    private double radius = 4.0D;

    public QuestObjective(String id) {
        this.id = id;
    }

    public QuestObjective(String id, String typeId, String target, int amount, String description) {
        this.id = id;
        setTypeId(typeId);
        setTarget(target);
        this.amount = amount;
        setDescription(description);
    }

    public String getId() { return id; }

    public String getTypeId() { return typeId; }
    public void setTypeId(String typeId) { this.typeId = typeId == null ? "talk_npc" : typeId; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target == null ? "" : target; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }

    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }

    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
}
