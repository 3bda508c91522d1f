package ru.aldaro.quest.model;

/** Per-player status for a single quest. */
public enum QuestStatus {
    /** Quest is not yet accepted. */
    NOT_STARTED,
    /** Player has accepted this quest and is working on its objectives. */
    ACTIVE,
    /** Player finished the quest. */
    COMPLETED
}
