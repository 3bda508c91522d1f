/*
 * Lists how the camera path between keyframes is shaped; INSTANT_CUT also makes
 * Cutscene.getTotalDurationSeconds skip a keyframe's flight time, and next() wraps back to
 * CATMULL_ROM.
 */
package ru.aldaro.cutscene.model;

/**
 * Тип сглаживания пути камеры между ключевыми кадрами.
 */
public enum InterpolationType {
    CATMULL_ROM("Spline (smooth)"),
    LINEAR("Linear (straight)"),
    INSTANT_CUT("Instant cut");

    private final String displayName;

    InterpolationType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public InterpolationType next() {
        InterpolationType[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
