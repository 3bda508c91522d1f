/*
 * Defines a whole cutscene scenario: id and display name, player-facing options (skipping, hiding
 * other players, fades, local time and weather, boss bar), where the player ends up, and the
 * ordered camera keyframes plus separate focus points. Keyframe times are not stored;
 * getTotalDurationSeconds walks the keyframe list and adds up pauses and flight times. copyAs
 * makes an independent scenario under a new id, deep-copying every keyframe and focus point.
 */
package ru.aldaro.cutscene.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * Сценарий кат-сцены.
 * Время кадра НЕ хранится — время вычисляется последовательно из
 * durationSeconds и pauseSeconds кадров.
 */
public final class Cutscene {

    /**
     * The id is final and also serves as the fallback display name whenever a null or blank name
     * is set.
     */
    private final String id;

    private String displayName;

    /** Игрок может пропустить кат-сцену. */
    private boolean allowSkip = true;

    /** Невидимость других игроков на время кат-сцены. */
    private boolean hideOtherPlayers = true;

    /** Эффект плавного появления камеры. */
    private FadeMode fadeInMode = FadeMode.DARKNESS;
    /** Эффект плавного исчезновения камеры. */
    private FadeMode fadeOutMode = FadeMode.DARKNESS;

    /** Локальное время для игрока (по умолчанию -1). */
    private long localTime = -1L;
    /** Локальная погода для игрока (по умолчанию SERVER). */
    private String localWeather = "SERVER";

    /** Заголовок босс-бара. */
    private String bossBarTitle = "";

    /** Куда телепортировать игрока по окончании. */
    private EndLocationMode endLocationMode = EndLocationMode.RETURN_BACK;
    private Location endLocation;

    /** Ключевые кадры камеры. */
    private List<CameraKeyframe> keyframes = new ArrayList<>();

    /** Точки отдельного фокуса камеры. */
    private List<FocusKeyframe> focusPoints = new ArrayList<>();

    public Cutscene(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        // Blank includes whitespace-only strings, so "  " also resets the name to the id.
        this.displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    public boolean isHideOtherPlayers() {
        return hideOtherPlayers;
    }

    public void setHideOtherPlayers(boolean hideOtherPlayers) {
        this.hideOtherPlayers = hideOtherPlayers;
    }

    public FadeMode getFadeInMode() {
        return fadeInMode;
    }

    public void setFadeInMode(FadeMode fadeInMode) {
        // Null maps to NONE here even though the field starts as DARKNESS, so clearing a fade
        // turns it off rather than restoring the default.
        this.fadeInMode = fadeInMode == null ? FadeMode.NONE : fadeInMode;
    }

    public FadeMode getFadeOutMode() {
        return fadeOutMode;
    }

    public void setFadeOutMode(FadeMode fadeOutMode) {
        this.fadeOutMode = fadeOutMode == null ? FadeMode.NONE : fadeOutMode;
    }

    public long getLocalTime() {
        return localTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public String getLocalWeather() {
        return localWeather;
    }

    public void setLocalWeather(String localWeather) {
        this.localWeather = localWeather == null ? "SERVER" : localWeather;
    }

    public String getBossBarTitle() {
        return bossBarTitle;
    }

    public void setBossBarTitle(String bossBarTitle) {
        this.bossBarTitle = bossBarTitle == null ? "" : bossBarTitle;
    }

    public EndLocationMode getEndLocationMode() {
        return endLocationMode;
    }

    public void setEndLocationMode(EndLocationMode endLocationMode) {
        this.endLocationMode = endLocationMode == null ? EndLocationMode.RETURN_BACK : endLocationMode;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Location endLocation) {
        this.endLocation = endLocation != null ? endLocation.clone() : null;
    }

    public List<CameraKeyframe> getKeyframes() {
        // Returns the live list; its order is the playback order and the basis of all timing.
        return keyframes;
    }

    public void setKeyframes(List<CameraKeyframe> keyframes) {
        // Copies the list but not the keyframes in it, which remain shared with the caller.
        this.keyframes = keyframes != null ? new ArrayList<>(keyframes) : new ArrayList<>();
    }

    public List<FocusKeyframe> getFocusPoints() {
        return focusPoints;
    }

    public void setFocusPoints(List<FocusKeyframe> focusPoints) {
        this.focusPoints = focusPoints != null ? new ArrayList<>(focusPoints) : new ArrayList<>();
    }

    /**
     * Полная длительность кат-сцены в секундах:
     * паузы и перемещения всех кадров, кроме последнего (у INSTANT_CUT перемещение не считается),
     * плюс пауза последнего кадра или, если её нет, его длительность.
     */
    public double getTotalDurationSeconds() {
        // An empty scenario has zero length; this guard also keeps getLast from running on an
        // empty list.
        if (keyframes.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (int i = 0; i < keyframes.size() - 1; i++) {
            CameraKeyframe kf = keyframes.get(i);
            sum += kf.getPauseSeconds();
            // An INSTANT_CUT keyframe contributes only its pause, because its flight time is not
            // counted.
            if (kf.getInterpolation() != InterpolationType.INSTANT_CUT) {
                sum += kf.getDurationSeconds();
            }
        }
        CameraKeyframe last = keyframes.getLast();
        // The last keyframe adds its pause if positive, otherwise its duration. Example: (pause 1,
        // duration 3, spline), (pause 0, duration 2, cut), (pause 0, duration 4) give 1 + 3 + 0 +
        // 4 = 8 seconds.
        sum += last.getPauseSeconds() > 0.0 ? last.getPauseSeconds() : last.getDurationSeconds();
        return sum;
    }

    /**
     * Cutscene time in ticks at which keyframe index is reached, counted as
     * getTotalDurationSeconds counts: the pauses and flights of the frames before it.
     */
    public int getTicksBefore(int index) {
        int ticks = 0;
        for (CameraKeyframe kf : keyframes.subList(0, index)) {
            ticks += kf.getPauseTicks() + (kf.getInterpolation() == InterpolationType.INSTANT_CUT ? 0 : kf.getDurationTicks());
        }
        return ticks;
    }

    /** Создаёт глубокую копию сценария под новым id. */
    public Cutscene copyAs(String newId) {
        Cutscene clone = new Cutscene(newId);
        // The copy's name is the current display name with " (copy)" appended, not derived from
        // newId.
        clone.displayName = this.displayName + " (copy)";
        clone.allowSkip = this.allowSkip;
        clone.hideOtherPlayers = this.hideOtherPlayers;
        clone.fadeInMode = this.fadeInMode;
        clone.fadeOutMode = this.fadeOutMode;
        clone.localTime = this.localTime;
        clone.localWeather = this.localWeather;
        clone.bossBarTitle = this.bossBarTitle;
        clone.endLocationMode = this.endLocationMode;
        clone.endLocation = this.endLocation != null ? this.endLocation.clone() : null;
        // Keyframes and focus points go through their own copy methods, so editing the clone never
        // alters this scenario.
        for (CameraKeyframe kf : this.keyframes) clone.keyframes.add(kf.copy());
        for (FocusKeyframe fp : this.focusPoints) clone.focusPoints.add(fp.copy());
        return clone;
    }
}
