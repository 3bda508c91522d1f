/*
 * Lists where the player can be placed when a cutscene ends, each with a display label; next()
 * steps through them in order and wraps from LAST_KEYFRAME back to RETURN_BACK.
 */
package ru.aldaro.cutscene.model;

/**
 * Что делать с игроком в конце кат-сцены.
 */
public enum EndLocationMode {
    RETURN_BACK("Return to start position"),
    CUSTOM_LOCATION("Custom end location"),
    LAST_KEYFRAME("Leave at last camera frame");

    private final String displayName;

    EndLocationMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public EndLocationMode next() {
        EndLocationMode[] v = values();
        return v[(ordinal() + 1) % v.length];
    }
}
