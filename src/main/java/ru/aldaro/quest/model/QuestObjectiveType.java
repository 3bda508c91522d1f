/*
 * Describes an objective type as an immutable record whose id is normalized to lower case, so
 * registry lookups keyed on it ignore case.
 */
package ru.aldaro.quest.model;

import org.bukkit.Material;

/**
 * Describes a kind of objective that can be added to an
 * {@link QuestObjective}. The plugin ships a built-in set of
 * types and 3rd-party plugins can register entirely custom ones via
 * {@link ru.aldaro.quest.objectives.QuestObjectiveRegistry}.
 *
 * <p>Each type carries:
 * <ul>
 *   <li>{@link #id} — a unique identifier, stored in lower case.</li>
 *   <li>{@link #displayName} — human-readable name shown in the GUI.</li>
 *   <li>{@link #icon} — material shown in the objective picker menu.</li>
 *   <li>{@link #description} — short explanation of what the type does.</li>
 *   <li>{@link #targetHint} — example payload (e.g. "NPC id" for TALK_NPC).</li>
 * </ul>
 */
public record QuestObjectiveType(
        String id,
        String displayName,
        Material icon,
        String description,
        String targetHint
) {
    /**
     * Lower-cases the id before the fields are assigned; a null id throws NullPointerException
     * here.
     */
    public QuestObjectiveType {
        id = id.toLowerCase();
    }
}
