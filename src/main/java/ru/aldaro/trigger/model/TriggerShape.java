/*
 * Lists the spatial trigger shapes, each with a display name. It can also step through them
 * cyclically in declaration order.
 */
package ru.aldaro.trigger.model;

/**
 * Spatial shape of a trigger.
 */
public enum TriggerShape {
    /** Axis-aligned cuboid defined by two corners. */
    BOX("Box region (2 corners)"),
    /** Sphere defined by center point + radius. */
    SPHERE("Sphere (center + radius)"),
    /** A single block position. */
    BLOCK("Specific block"),
    /** A player's first join to the server. */
    FIRST_JOIN("First server join");

    private final String displayName;

    TriggerShape(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Wraps at the end, so FIRST_JOIN goes back to BOX.
     */
    public TriggerShape next() {
        TriggerShape[] v = values();
        return v[(ordinal() + 1) % v.length];
    }
}
