/*
 * Stores one focus cue: at a given time from the cutscene's start, the camera turns toward a fixed
 * location or an NPC id over a transition with its own easing, with an optional label. Unlike
 * camera keyframes it carries an absolute time. Times are kept non-negative, null text becomes "",
 * null easing becomes EASE_IN_OUT, and locations are cloned on input.
 */
package ru.aldaro.cutscene.model;

import org.bukkit.Location;

/**
 * Ключевая точка отдельного фокуса: куда смотрит камера в данный момент времени.
 */
public final class FocusKeyframe {

    /** Время от начала кат-сцены (с). */
    private double timeSeconds = 0.0;

    /**
     * Длительность перехода камеры к этой точке фокуса (с).
     */
    private double transitionSeconds = 1.5;

    private EasingType easing = EasingType.EASE_IN_OUT;

    /** Точка фокуса. */
    private Location targetLocation;

    /** Id NPC, на которого направлен фокус. */
    private String targetNpcId = "";

    /**
     * Free text that the constructor and setter both keep non-null by mapping null to "".
     */
    private String label = "";

    public FocusKeyframe() {
    }

    public FocusKeyframe(double timeSeconds, double transitionSeconds, EasingType easing,
                         Location targetLocation, String targetNpcId, String label) {
        // Negative times and transitions are raised to 0, so -2.0 becomes 0.0; there is no upper
        // bound.
        this.timeSeconds = Math.max(0.0, timeSeconds);
        this.transitionSeconds = Math.max(0.0, transitionSeconds);
        this.easing = easing == null ? EasingType.EASE_IN_OUT : easing;
        this.targetLocation = targetLocation != null ? targetLocation.clone() : null;
        this.targetNpcId = targetNpcId == null ? "" : targetNpcId;
        this.label = label == null ? "" : label;
    }

    public double getTimeSeconds() {
        return timeSeconds;
    }

    public void setTimeSeconds(double timeSeconds) {
        this.timeSeconds = Math.max(0.0, timeSeconds);
    }

    public double getTransitionSeconds() {
        return transitionSeconds;
    }

    public void setTransitionSeconds(double transitionSeconds) {
        this.transitionSeconds = Math.max(0.0, transitionSeconds);
    }

    public EasingType getEasing() {
        return easing;
    }

    public void setEasing(EasingType easing) {
        this.easing = easing == null ? EasingType.EASE_IN_OUT : easing;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Location targetLocation) {
        this.targetLocation = targetLocation != null ? targetLocation.clone() : null;
    }

    public String getTargetNpcId() {
        return targetNpcId;
    }

    public void setTargetNpcId(String targetNpcId) {
        this.targetNpcId = targetNpcId == null ? "" : targetNpcId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public FocusKeyframe copy() {
        // Passing the stored Location is enough for a deep copy because the constructor clones it;
        // the strings are immutable and can be shared.
        return new FocusKeyframe(timeSeconds, transitionSeconds, easing,
                targetLocation, targetNpcId, label);
    }
}
