/*
 * Defines what a handler supplies for one objective type: the type record, a progress label and a
 * completion test. Only getType must be implemented; the defaults treat the stored count as the
 * whole measure of progress.
 */
package ru.aldaro.quest.objectives;

import org.bukkit.entity.Player;

import ru.aldaro.api.AldaRoAPI;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestObjectiveType;
import ru.aldaro.util.Messages;

/**
 * Contract for an objective type. Lets 3rd-party plugins plug extra
 * objective logic (custom completion rules, fancy formatting, etc).
 *
 * <p>The handler is consulted from {@link ru.aldaro.quest.manager.QuestManager}
 * (and the relevant Bukkit listeners) whenever progress on that objective
 * needs to be acknowledged.
 */
public interface QuestObjectiveHandler {

    /** Static metadata describing the objective type (id + display). */
    QuestObjectiveType getType();

    /**
     * Calculates a player-facing progress label for the given objective.
     * Defaults to "{label}: {count}/{amount}" but handlers may override
     * (e.g. to show the NPC name instead of id).
     */
    default String formatProgress(Player player, QuestObjective objective, int currentProgress) {
        // Clamps the shown count into 0..amount: 7 of 5 shows 5/5 and -2 shows 0/5.
        int clamped = Math.min(objective.getAmount(), Math.max(0, currentProgress));
        String label;
        if (!objective.getDescription().isEmpty()) {
            label = objective.getDescription();
        } else {
            // Default fallback uses the same translation
            // mechanism as the GUI/command surfaces so a custom
            // 3rd-party objective still composes correctly.
            Messages m = AldaRoAPI.getPlugin() != null ? AldaRoAPI.getPlugin().getMessages() : null;
            // localizedName accepts a null messages and then returns the type's own display name.
            String localizedName = QuestObjectiveRegistry.localizedName(m, player, getType());
            label = localizedName + " (" + objective.getTarget() + ")";
        }
        return label + ": " + clamped + "/" + objective.getAmount();
    }

    /** Returns true when the player satisfies this objective's required amount. */
    default boolean isCompleted(Player player, QuestObjective objective, int currentProgress) {
        // An amount of 0 or less counts as done from the start, since a count of 0 already reaches
        // it.
        return currentProgress >= objective.getAmount();
    }
}
