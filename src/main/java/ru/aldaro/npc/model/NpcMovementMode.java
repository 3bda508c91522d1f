/*
 * Movement modes an NPC can use, each with a display label; next() steps through them in
 * declaration order.
 */
package ru.aldaro.npc.model;

public enum NpcMovementMode {
    STATIC("Stationary"),
    ROUTE("Follow waypoint route"),
    WANDER("Free wandering");

    private final String displayName;

    NpcMovementMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Wraps around: WANDER.next() is STATIC.
     */
    public NpcMovementMode next() {
        NpcMovementMode[] vals = values();
        return vals[(ordinal() + 1) % vals.length];
    }
}
