/*
 * Carries the playback state of one running cutscene for one player: the player's location, game
 * mode and flight flags captured at start, the camera armor stand, boss bar, scheduled task,
 * finish callback and the set of players hidden from this viewer. The captured values and
 * references are final and fixed at construction; only the task, the progress counters and the two
 * flags change afterwards. Progress is tracked as a segment index, a tick within that segment or
 * its stop, and a running tick total.
 */
package ru.aldaro.cutscene.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.scheduler.BukkitTask;

/**
 * Состояние воспроизведения кат-сцены для одного игрока.
 */
public final class CutsceneSession {

    private final UUID playerUuid;
    private final Cutscene cutscene;
    private final Location savedLocation;
    private final GameMode savedGameMode;
    private final boolean savedAllowFlight;
    private final boolean savedFlying;

    /** Стойка-камера. */
    private final ArmorStand cameraEntity;

    /** Скрытые от игрока на время сцены другие игроки. */
    private final Set<UUID> hiddenPlayers = new HashSet<>();

    private final BossBar bossBar;
    private final Runnable onFinishCallback;

    /**
     * Not passed to the constructor, so it stays null until setTask is called.
     */
    private BukkitTask task;

    /** Текущий сегмент. */
    private int segmentIndex;
    /** Тик внутри текущего сегмента (или стоп-кадра, если {@link #pausingAtWaypoint}). */
    private int tickInSegment;
    /** Прошедшее время кат-сцены в тиках. */
    private int elapsedTicks;

    private boolean pausingAtWaypoint;
    private boolean finished;

    public CutsceneSession(UUID playerUuid,
                           Cutscene cutscene,
                           Location savedLocation,
                           GameMode savedGameMode,
                           boolean savedAllowFlight,
                           boolean savedFlying,
                           ArmorStand cameraEntity,
                           BossBar bossBar,
                           int startSegment,
                           Runnable onFinishCallback) {
        this.playerUuid = playerUuid;
        this.cutscene = cutscene;
        this.savedLocation = savedLocation;
        this.savedGameMode = savedGameMode;
        this.savedAllowFlight = savedAllowFlight;
        this.savedFlying = savedFlying;
        this.cameraEntity = cameraEntity;
        this.bossBar = bossBar;
        // Playback may begin at any segment; tickInSegment and elapsedTicks start at 0 (the player
        // then sets elapsedTicks to the start frame's cutscene time), and pausingAtWaypoint and
        // finished start false.
        this.segmentIndex = startSegment;
        this.onFinishCallback = onFinishCallback;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public Cutscene getCutscene() {
        return cutscene;
    }

    public Location getSavedLocation() {
        return savedLocation;
    }

    public GameMode getSavedGameMode() {
        return savedGameMode;
    }

    public boolean isSavedAllowFlight() {
        return savedAllowFlight;
    }

    public boolean isSavedFlying() {
        return savedFlying;
    }

    public ArmorStand getCameraEntity() {
        return cameraEntity;
    }

    /**
     * Returns the live set, so UUIDs are added and removed through this getter.
     */
    public Set<UUID> getHiddenPlayers() {
        return hiddenPlayers;
    }

    public BossBar getBossBar() {
        return bossBar;
    }

    public Runnable getOnFinishCallback() {
        return onFinishCallback;
    }

    public BukkitTask getTask() {
        return task;
    }

    public void setTask(BukkitTask task) {
        this.task = task;
    }

    public int getSegmentIndex() {
        return segmentIndex;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public int getTickInSegment() {
        return tickInSegment;
    }

    public void setTickInSegment(int tickInSegment) {
        this.tickInSegment = tickInSegment;
    }

    public int getElapsedTicks() {
        return elapsedTicks;
    }

    public void setElapsedTicks(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
    }

    public boolean isPausingAtWaypoint() {
        return pausingAtWaypoint;
    }

    public void setPausingAtWaypoint(boolean pausingAtWaypoint) {
        this.pausingAtWaypoint = pausingAtWaypoint;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
