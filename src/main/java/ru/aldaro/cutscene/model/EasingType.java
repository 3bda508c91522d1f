/*
 * Lists the easing curves a camera segment or focus transition can use, each with a display label;
 * next() cycles through them, wrapping from EASE_IN_OUT back to LINEAR.
 */
package ru.aldaro.cutscene.model;

/**
 * Скорость прохождения пути сегмента между ключевыми кадрами.
 */
public enum EasingType {
    LINEAR("Linear"),
    EASE_IN("Ease In"),
    EASE_OUT("Ease Out"),
    EASE_IN_OUT("Ease In-Out");

    private final String displayName;

    EasingType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public EasingType next() {
        EasingType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
