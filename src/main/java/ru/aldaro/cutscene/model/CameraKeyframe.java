/*
 * Describes one camera waypoint: where the camera sits and faces, how long its segment flight
 * lasts, whether and how long it pauses, how path and speed are shaped, what it looks at, and the
 * titles, messages, sounds, particles, commands and NPC actions tied to it. Locations are cloned
 * on the way in, so a caller's later edits to a passed Location do not move the keyframe, though
 * getters return the stored object itself. Numeric setters clamp to fixed ranges and string
 * setters map null to "". copy() produces an independent keyframe with fresh lists and copied
 * actions.
 */
package ru.aldaro.cutscene.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * A single camera keyframe: position + rotation,
 * per-segment interpolation settings and optional scripted events
 * tied to this keyframe.
 * Absolute time is not stored; it follows from durations and pauses of the keyframes.
 */
public final class CameraKeyframe {

    /** Camera position & rotation (yaw/pitch). */
    private Location location;

    /** Segment flight time in seconds. */
    private double durationSeconds = 3.0;

    /** If true — camera stops at this keyframe. */
    private boolean stopAtPoint = false;

    /** Pause (seconds) at the keyframe, clamped to 0..60. */
    private double pauseSeconds = 0.0;

    /**
     * These defaults match what the setters substitute for null, so a fresh keyframe and one given
     * null settings behave alike.
     */
    private InterpolationType interpolation = InterpolationType.CATMULL_ROM;
    private EasingType easing = EasingType.EASE_IN_OUT;

    // ===================================================
    // DYNAMIC LOOK-AT
    // ===================================================

    /** Fixed look-at point. */
    private Location lookAtLocation;

    /** Id of the NPC the camera looks at. */
    private String lookAtNpcId = "";

    // ===================================================
    // SCRIPTED EVENTS
    // ===================================================

    private String title = "";
    private String subtitle = "";
    /**
     * The three title timings start at 10, 50 and 10; their setters only raise negative values to
     * 0.
     */
    private int titleFadeIn = 10;
    private int titleStay = 50;
    private int titleFadeOut = 10;

    private String actionBar = "";
    /** Chat message. */
    private String chatMessage = "";

    /** Sound id. */
    private String sound = "";
    /**
     * Volume is only kept non-negative by its setter, while pitch is clamped to 0.5..2.0.
     */
    private float soundVolume = 1.0f;
    private float soundPitch = 1.0f;

    /** Particle type key. */
    private String particle = "";
    /**
     * Kept within 1..200 by its setter; the default is 15.
     */
    private int particleCount = 15;

    /** Commands tied to this keyframe. */
    private List<String> commands = new ArrayList<>();

    /**
     * NPC actions tied to this keyframe.
     */
    private List<ActorAction> actorActions = new ArrayList<>();

    /**
     * Leaves location null and duration at the 3.0-second default; the two-argument constructor
     * applies the same clone and clamp as the setters.
     */
    public CameraKeyframe() {
    }

    public CameraKeyframe(Location location, double durationSeconds) {
        this.location = location != null ? location.clone() : null;
        // Durations below 0.1 s are raised to 0.1, so a segment always takes some time.
        this.durationSeconds = Math.max(0.1, durationSeconds);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Storing a clone means a later change to the caller's Location does not shift this
        // keyframe.
        this.location = location != null ? location.clone() : null;
    }

    public double getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(double durationSeconds) {
        this.durationSeconds = Math.max(0.1, durationSeconds);
    }

    /**
     * Converts seconds to ticks at 20 per second with rounding: 2.5 s gives 50, and the 0.1 s
     * minimum gives 2; max(1, ...) keeps the result at least one tick.
     */
    public int getDurationTicks() {
        return Math.max(1, (int) Math.round(durationSeconds * 20.0));
    }

    public boolean isStopAtPoint() {
        return stopAtPoint;
    }

    public void setStopAtPoint(boolean stopAtPoint) {
        this.stopAtPoint = stopAtPoint;
    }

    public double getPauseSeconds() {
        return pauseSeconds;
    }

    public void setPauseSeconds(double pauseSeconds) {
        // Clamped to 0..60 s, so getPauseTicks returns at most 1200.
        this.pauseSeconds = Math.max(0.0, Math.min(60.0, pauseSeconds));
    }

    public int getPauseTicks() {
        // Unlike getDurationTicks this can return 0: 0.02 s gives round(0.4) = 0, so a tiny pause
        // collapses to none.
        return (int) Math.round(pauseSeconds * 20.0);
    }

    public InterpolationType getInterpolation() {
        return interpolation;
    }

    public void setInterpolation(InterpolationType interpolation) {
        this.interpolation = interpolation == null ? InterpolationType.CATMULL_ROM : interpolation;
    }

    public EasingType getEasing() {
        return easing;
    }

    public void setEasing(EasingType easing) {
        this.easing = easing == null ? EasingType.EASE_IN_OUT : easing;
    }

    public Location getLookAtLocation() {
        return lookAtLocation;
    }

    public void setLookAtLocation(Location lookAtLocation) {
        this.lookAtLocation = lookAtLocation != null ? lookAtLocation.clone() : null;
    }

    public String getLookAtNpcId() {
        return lookAtNpcId;
    }

    public void setLookAtNpcId(String lookAtNpcId) {
        this.lookAtNpcId = lookAtNpcId == null ? "" : lookAtNpcId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle;
    }

    public int getTitleFadeIn() {
        return titleFadeIn;
    }

    public void setTitleFadeIn(int titleFadeIn) {
        this.titleFadeIn = Math.max(0, titleFadeIn);
    }

    public int getTitleStay() {
        return titleStay;
    }

    public void setTitleStay(int titleStay) {
        this.titleStay = Math.max(0, titleStay);
    }

    public int getTitleFadeOut() {
        return titleFadeOut;
    }

    public void setTitleFadeOut(int titleFadeOut) {
        this.titleFadeOut = Math.max(0, titleFadeOut);
    }

    public String getActionBar() {
        return actionBar;
    }

    public void setActionBar(String actionBar) {
        this.actionBar = actionBar == null ? "" : actionBar;
    }

    public String getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(String chatMessage) {
        this.chatMessage = chatMessage == null ? "" : chatMessage;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound == null ? "" : sound;
    }

    public float getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(float soundVolume) {
        this.soundVolume = Math.max(0.0f, soundVolume);
    }

    public float getSoundPitch() {
        return soundPitch;
    }

    public void setSoundPitch(float soundPitch) {
        this.soundPitch = Math.max(0.5f, Math.min(2.0f, soundPitch));
    }

    public String getParticle() {
        return particle;
    }

    public void setParticle(String particle) {
        this.particle = particle == null ? "" : particle;
    }

    public int getParticleCount() {
        return particleCount;
    }

    public void setParticleCount(int particleCount) {
        this.particleCount = Math.max(1, Math.min(200, particleCount));
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        // Stores a copy, so later changes to the passed list do not alter the keyframe; null
        // yields an empty list.
        this.commands = commands != null ? new ArrayList<>(commands) : new ArrayList<>();
    }

    public List<ActorAction> getActorActions() {
        return actorActions;
    }

    public void setActorActions(List<ActorAction> actorActions) {
        // Only the list is copied; the ActorAction objects inside it are still shared with the
        // caller.
        this.actorActions = actorActions != null ? new ArrayList<>(actorActions) : new ArrayList<>();
    }

    /** Deep copy (all Locations cloned, actions deep-copied). */
    public CameraKeyframe copy() {
        CameraKeyframe k = new CameraKeyframe();
        k.location = location != null ? location.clone() : null;
        k.durationSeconds = durationSeconds;
        k.stopAtPoint = stopAtPoint;
        k.pauseSeconds = pauseSeconds;
        k.interpolation = interpolation;
        k.easing = easing;
        k.lookAtLocation = lookAtLocation != null ? lookAtLocation.clone() : null;
        k.lookAtNpcId = lookAtNpcId;
        k.title = title;
        k.subtitle = subtitle;
        k.titleFadeIn = titleFadeIn;
        k.titleStay = titleStay;
        k.titleFadeOut = titleFadeOut;
        k.actionBar = actionBar;
        k.chatMessage = chatMessage;
        k.sound = sound;
        k.soundVolume = soundVolume;
        k.soundPitch = soundPitch;
        k.particle = particle;
        k.particleCount = particleCount;
        // Strings are immutable and can be shared, but the command list itself is copied so the
        // two keyframes can diverge.
        k.commands = new ArrayList<>(commands);
        k.actorActions = new ArrayList<>(actorActions.size());
        // Each action goes through ActorAction.copy, so NPC action edits and their Locations stay
        // separate between original and copy.
        for (ActorAction a : actorActions) k.actorActions.add(a.copy());
        return k;
    }
}
