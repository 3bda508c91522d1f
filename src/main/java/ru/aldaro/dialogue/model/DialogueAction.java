/*
 * Holds one dialogue action as a type plus a free-form argument string, and keeps both non-null: a
 * null type becomes CLOSE and a null argument becomes an empty string, in the constructor and in
 * the setters alike. The argument is stored exactly as given and is not parsed here.
 */
package ru.aldaro.dialogue.model;

/**
 * Action of a dialogue, made of a type and a free-form argument.
 */
public final class DialogueAction {

    public enum ActionType {
        GOTO_NODE("Go to dialogue node"),
        START_QUEST("Start quest"),
        COMPLETE_QUEST("Complete quest"),
        PLAY_CUTSCENE("Play cutscene"),
        RUN_CONSOLE_CMD("Run console command"),
        RUN_PLAYER_CMD("Run player command"),
        GIVE_ITEM("Give item (MATERIAL:amount)"),
        TAKE_ITEM("Take item (MATERIAL:amount)"),
        PLAY_SOUND("Play sound"),
        CLOSE("Close dialogue");

        private final String displayName;

        ActionType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Steps through the constants in declaration order and wraps at the end, so CLOSE (ordinal
         * 9 of 10) returns GOTO_NODE.
         */
        public ActionType next() {
            ActionType[] v = values();
            return v[(ordinal() + 1) % v.length];
        }
    }

    private ActionType type;
    private String argument;

    public DialogueAction() {
        this.type = ActionType.CLOSE;
        this.argument = "";
    }

    public DialogueAction(ActionType type, String argument) {
        this.type = type == null ? ActionType.CLOSE : type;
        this.argument = argument == null ? "" : argument;
    }

    public ActionType getType() {
        return type;
    }

    public void setType(ActionType type) {
        this.type = type == null ? ActionType.CLOSE : type;
    }

    public String getArgument() {
        return argument;
    }

    public void setArgument(String argument) {
        this.argument = argument == null ? "" : argument;
    }

    /**
     * Returns a separate instance with the same type and argument, so setter calls on the copy
     * leave this object unchanged.
     */
    public DialogueAction copy() {
        return new DialogueAction(type, argument);
    }
}
