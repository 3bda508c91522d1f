/*
 * Poses an NPC can take, each with a display label and the Bukkit Pose it maps to; next() cycles
 * through them in declaration order.
 */
package ru.aldaro.npc.model;

import org.bukkit.entity.Pose;

public enum NpcPoseMode {
    STANDING("Standing", Pose.STANDING),
    CROUCHING("Sneaking (Shift)", Pose.SNEAKING),
    SWIMMING("Swimming", Pose.SWIMMING),
    SLEEPING("Sleeping", Pose.SLEEPING),
    FALL_FLYING("Elytra flight", Pose.FALL_FLYING),
    /**
     * SITTING maps to Pose.STANDING, so the entity pose alone does not tell it apart from
     * STANDING.
     */
    SITTING("Sitting", Pose.STANDING);

    private final String displayName;
    private final Pose bukkitPose;

    NpcPoseMode(String displayName, Pose bukkitPose) {
        this.displayName = displayName;
        this.bukkitPose = bukkitPose;
    }

    public String getDisplayName() { return displayName; }
    public Pose getBukkitPose() { return bukkitPose; }

    /**
     * After SITTING, next() returns STANDING.
     */
    public NpcPoseMode next() {
        NpcPoseMode[] vals = values();
        return vals[(ordinal() + 1) % vals.length];
    }
}
