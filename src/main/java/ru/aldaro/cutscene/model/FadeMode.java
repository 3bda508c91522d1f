/*
 * Lists the fade effects for a cutscene's start and end with display labels; next() cycles NONE,
 * DARKNESS, BLINDNESS, then back to NONE.
 */
package ru.aldaro.cutscene.model;

/**
 * Эффекты плавного появления/исчезновения камеры.
 */
public enum FadeMode {
    NONE("No fade"),
    DARKNESS("Darkness"),
    BLINDNESS("Blindness");

    private final String displayName;

    FadeMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FadeMode next() {
        FadeMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
