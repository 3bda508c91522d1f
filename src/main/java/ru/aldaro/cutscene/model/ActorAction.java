/*
 * Holds one scripted NPC action tied to a camera keyframe: which NPC, what kind of action, an
 * optional target location, a free-form argument and a speed. The full constructor and every
 * String setter turn null into "", and a null type into SAY, so readers never see null text or a
 * null type; only targetLocation may be null. copy() rebuilds the action through the full
 * constructor with a cloned location, so edits to a copy never reach the original's Location.
 */
package ru.aldaro.cutscene.model;

import org.bukkit.Location;

/**
 * One action of an NPC actor inside a camera keyframe.
 */
public final class ActorAction {

    public enum ActionType {
        /** Walk NPC to a location. */
        WALK("Walk to point"),
        /** Teleport NPC to a location. */
        TELEPORT("Teleport to point"),
        /** Make NPC look at a location. */
        LOOK_AT("Look at point"),
        /** Change NPC pose. */
        POSE("Change pose"),
        /** Speak a line from the NPC. */
        SAY("Speak line"),
        /** Arm swing animation. */
        SWING("Swing arm");

        private final String displayName;

        ActionType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Steps through the constants in declaration order and wraps: SWING, at ordinal 5 of 6,
         * gives (5 + 1) % 6 = 0, which is WALK.
         */
        public ActionType next() {
            ActionType[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /** Id of the NPC performing the action. */
    private String npcId = "";

    /**
     * Defaults to SAY, the same value the setter and the constructor substitute for null.
     */
    private ActionType actionType = ActionType.SAY;

    /** Target location for location-based actions. */
    private Location targetLocation;

    /**
     * Argument string, meaning depends on action type.
     */
    private String argument = "";

    /** Speed multiplier; the setter clamps it to 0.2..3.0. */
    private double speed = 1.0;

    public ActorAction() {
    }

    public ActorAction(String npcId, ActionType actionType, Location targetLocation, String argument, double speed) {
        this.npcId = npcId == null ? "" : npcId;
        this.actionType = actionType == null ? ActionType.SAY : actionType;
        this.targetLocation = targetLocation;
        this.argument = argument == null ? "" : argument;
        // The constructor stores speed as passed; only setSpeed applies the 0.2..3.0 clamp, so
        // copy() keeps the source value unchanged.
        this.speed = speed;
    }

    public String getNpcId() {
        return npcId;
    }

    public void setNpcId(String npcId) {
        this.npcId = npcId == null ? "" : npcId;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType == null ? ActionType.SAY : actionType;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Location targetLocation) {
        this.targetLocation = targetLocation;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument == null ? "" : argument;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        // Example: 5.0 becomes 3.0, 0.0 becomes 0.2, and 1.5 stays 1.5.
        this.speed = Math.max(0.2, Math.min(3.0, speed));
    }

    /** Deep copy (Location is cloned). */
    public ActorAction copy() {
        return new ActorAction(npcId, actionType,
                targetLocation != null ? targetLocation.clone() : null, argument, speed);
    }
}
