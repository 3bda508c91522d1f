/*
 * Holds one dialogue condition as a type and a free-form argument. Null handling matches the
 * action model, except that a missing type defaults to QUEST_NOT_STARTED. The argument stays a raw
 * string and is not checked here.
 */
package ru.aldaro.dialogue.model;

/**
 * Condition of a dialogue, made of a type and a free-form argument.
 */
public final class DialogueCondition {

    public enum ConditionType {
        QUEST_NOT_STARTED("Quest not started"),
        QUEST_ACTIVE("Quest active"),
        QUEST_READY("Quest ready to turn in"),
        QUEST_COMPLETED("Quest completed"),
        HAS_PERMISSION("Has permission"),
        HAS_ITEM("Has item (MATERIAL:amount)");

        private final String displayName;

        ConditionType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Moves to the next constant and wraps at the end: HAS_ITEM (ordinal 5 of 6) gives
         * QUEST_NOT_STARTED.
         */
        public ConditionType next() {
            ConditionType[] v = values();
            return v[(ordinal() + 1) % v.length];
        }
    }

    private ConditionType type;
    private String argument;

    public DialogueCondition() {
        this.type = ConditionType.QUEST_NOT_STARTED;
        this.argument = "";
    }

    public DialogueCondition(ConditionType type, String argument) {
        this.type = type == null ? ConditionType.QUEST_NOT_STARTED : type;
        this.argument = argument == null ? "" : argument;
    }

    public ConditionType getType() {
        return type;
    }

    public void setType(ConditionType type) {
        this.type = type == null ? ConditionType.QUEST_NOT_STARTED : type;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument == null ? "" : argument;
    }

    /**
     * Builds a new condition from the current fields, so later setter calls on either object do
     * not affect the other.
     */
    public DialogueCondition copy() {
        return new DialogueCondition(type, argument);
    }
}
