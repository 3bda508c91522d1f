/*
 * Holds one player's state for one quest: a status, start and completion times, and a count per
 * objective id. The constructor copies the given counts into its own map, and setCount and
 * increment clamp what they store. getObjectiveCounts, however, hands out the live map, so writes
 * through it skip the clamping.
 */
package ru.aldaro.quest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-player tracking of a single quest's progress. Maps objective id →
 * current count.
 */
public final class PlayerQuestProgress {

    private final String questId;
    private QuestStatus status;
    private final Map<String, Integer> objectiveCounts;
    private long startedAt;
    private long completedAt;

    public PlayerQuestProgress(String questId, QuestStatus status,
                               Map<String, Integer> objectiveCounts, long startedAt, long completedAt) {
        this.questId = questId;
        // A null status becomes NOT_STARTED, so getStatus returns null only after setStatus(null).
        this.status = status != null ? status : QuestStatus.NOT_STARTED;
        this.objectiveCounts = objectiveCounts != null ? new HashMap<>(objectiveCounts) : new HashMap<>();
        this.startedAt = startedAt;
        this.completedAt = completedAt;
    }

    public String getQuestId() { return questId; }
    public QuestStatus getStatus() { return status; }
    public void setStatus(QuestStatus status) { this.status = status; }
    public Map<String, Integer> getObjectiveCounts() { return objectiveCounts; }
    public long getStartedAt() { return startedAt; }
    public void setStartedAt(long startedAt) { this.startedAt = startedAt; }
    public long getCompletedAt() { return completedAt; }
    public void setCompletedAt(long completedAt) { this.completedAt = completedAt; }

    public int getCount(String objectiveId) {
        // Objectives with no entry count as 0.
        return objectiveCounts.getOrDefault(objectiveId, 0);
    }

    public void setCount(String objectiveId, int value) {
        objectiveCounts.put(objectiveId, Math.max(0, value));
    }

    public void increment(String objectiveId, int delta, int max) {
        // Caps at max, then floors at 0: with count 4 and max 5, delta 3 stores 5 and delta -10
        // stores 0.
        int next = Math.min(max, getCount(objectiveId) + delta);
        objectiveCounts.put(objectiveId, Math.max(0, next));
    }
}
