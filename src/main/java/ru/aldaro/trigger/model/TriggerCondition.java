/*
 * Holds one trigger condition as a type plus a free-text argument, whose expected format is
 * described by the type's argument hint. Neither field is ever null: a null type becomes
 * QUEST_ACTIVE and a null argument becomes an empty string, in both the constructor and the
 * setters. ConditionType also supplies display names, tells whether a type is quest-based, and
 * steps cyclically through the types.
 */
package ru.aldaro.trigger.model;

/**
 * A single condition gating a trigger.
 */
public final class TriggerCondition {

    /**
     * Each constant carries a display label and a hint describing the argument format, such as
     * "MATERIAL or MATERIAL:amount" for HAS_ITEM.
     */
    public enum ConditionType {
        QUEST_NOT_STARTED("Quest not started", "Quest ID"),
        QUEST_ACTIVE("Quest active", "Quest ID"),
        QUEST_READY("Quest ready to turn in", "Quest ID"),
        QUEST_COMPLETED("Quest completed", "Quest ID"),
        HAS_ITEM("Has item in inventory", "MATERIAL or MATERIAL:amount"),
        HOLDING_ITEM("Holding item in hand", "MATERIAL (e.g. COMPASS)"),
        HAS_PERMISSION("Has permission", "permission.node"),
        TIME_OF_DAY("World time of day", "MORNING / DAY / EVENING / NIGHT"),
        MIN_LEVEL("Minimum experience level", "Integer (e.g. 5)"),
        MIN_MONEY("Minimum balance (Vault)", "Number (e.g. 100)"),
        GAME_MODE("Game mode", "SURVIVAL / ADVENTURE / CREATIVE");

        private final String displayName;
        private final String argumentHint;

        ConditionType(String displayName, String argumentHint) {
            this.displayName = displayName;
            this.argumentHint = argumentHint;
        }

        public String getDisplayName() { return displayName; }
        public String getArgumentHint() { return argumentHint; }

        /**
         * True exactly for the four QUEST_ types, whose argument is a quest id.
         */
        public boolean isQuestCondition() {
            return this == QUEST_NOT_STARTED || this == QUEST_ACTIVE
                    || this == QUEST_READY || this == QUEST_COMPLETED;
        }

        /**
         * Steps in declaration order and wraps around, so GAME_MODE goes to QUEST_NOT_STARTED;
         * reordering the constants changes this cycle.
         */
        public ConditionType next() {
            ConditionType[] v = values();
            return v[(ordinal() + 1) % v.length];
        }
    }

    /**
     * The no-arg constructor leaves these defaults: a QUEST_ACTIVE condition with an empty
     * argument.
     */
    private ConditionType type = ConditionType.QUEST_ACTIVE;
    private String argument = "";

    public TriggerCondition() {}

    public TriggerCondition(ConditionType type, String argument) {
        this.type = type == null ? ConditionType.QUEST_ACTIVE : type;
        this.argument = argument == null ? "" : argument;
    }

    public ConditionType getType() { return type; }
    public void setType(ConditionType type) { this.type = type == null ? ConditionType.QUEST_ACTIVE : type; }

    public String getArgument() { return argument; }
    public void setArgument(String argument) { this.argument = argument == null ? "" : argument; }

    /**
     * Builds a new instance from the same type and argument; both are immutable values, so the
     * copy can be edited without affecting the original.
     */
    public TriggerCondition copy() {
        return new TriggerCondition(type, argument);
    }
}
