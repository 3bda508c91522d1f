/*
 * Holds one quest definition: texts, chain links to the previous and next quest, start rules
 * (permission, repeatability and cooldown), cutscenes played on accept and on completion, the
 * ordered objectives and the reward. A new quest is named after its id and has every other text
 * empty; null strings become "". getObjectives and getReward return the live objects.
 */
package ru.aldaro.quest.model;

import java.util.ArrayList;
import java.util.List;

public final class Quest {

    private final String id;
    private String displayName;
    private String description = "";
    private String prerequisiteQuestId = "";
    private String nextQuestId = "";
    private boolean autoStartNextQuest;
    private String permission = "";
    private boolean repeatable;
    private long cooldownSeconds;
    private String acceptCutsceneId = "";
    private String completeCutsceneId = "";
    private final List<QuestObjective> objectives = new ArrayList<>();
    private final QuestReward reward = new QuestReward();

    public Quest(String id) {
        this.id = id;
        this.displayName = id;
    }

    public String getId() { return id; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName == null ? "" : displayName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }

    public String getPrerequisiteQuestId() { return prerequisiteQuestId; }
    public void setPrerequisiteQuestId(String id) { this.prerequisiteQuestId = id == null ? "" : id; }

    public String getNextQuestId() { return nextQuestId; }
    public void setNextQuestId(String id) { this.nextQuestId = id == null ? "" : id; }

    public boolean isAutoStartNextQuest() { return autoStartNextQuest; }
    public void setAutoStartNextQuest(boolean autoStartNextQuest) { this.autoStartNextQuest = autoStartNextQuest; }

    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission == null ? "" : permission; }

    public boolean isRepeatable() { return repeatable; }
    public void setRepeatable(boolean repeatable) { this.repeatable = repeatable; }

    public long getCooldownSeconds() { return cooldownSeconds; }
    public void setCooldownSeconds(long cooldownSeconds) { this.cooldownSeconds = cooldownSeconds; }

    public String getAcceptCutsceneId() { return acceptCutsceneId; }
    public void setAcceptCutsceneId(String id) { this.acceptCutsceneId = id == null ? "" : id; }

    public String getCompleteCutsceneId() { return completeCutsceneId; }
    public void setCompleteCutsceneId(String id) { this.completeCutsceneId = id == null ? "" : id; }

    public List<QuestObjective> getObjectives() { return objectives; }
    public QuestReward getReward() { return reward; }
}
