/*
 * Lists the two ways a dialogue can be shown, each with a readable label; next() toggles between
 * them, so calling it twice returns the starting mode.
 */
package ru.aldaro.dialogue.model;

/**
 * How a dialogue is presented to the player.
 */
public enum DialogueDisplayMode {
    /** Paper Dialog window. */
    NATIVE_DIALOG("Paper 26.3 Dialog Window"),
    /** Clickable chat messages with a typewriter reveal. */
    CHAT("Clickable chat with typewriter effect");

    private final String displayName;

    DialogueDisplayMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DialogueDisplayMode next() {
        return this == NATIVE_DIALOG ? CHAT : NATIVE_DIALOG;
    }
}
