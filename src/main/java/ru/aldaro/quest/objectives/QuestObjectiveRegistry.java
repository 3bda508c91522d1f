/*
 * Maps lower-case type ids to objective handlers in registration order and resolves ids
 * case-insensitively. Lookups go through a synchronized map, while getAll and getAllIds copy under
 * the map's lock to give snapshots. nextId walks those ids in order. Static helpers build
 * translation keys from a type id and fall back to the type's own text.
 */
package ru.aldaro.quest.objectives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

import ru.aldaro.quest.model.QuestObjectiveType;
import ru.aldaro.util.Messages;

/**
 * Registry of objective handlers, keyed by lower-case type id. New types can
 * be added (for 3rd-party plugins) via {@link #register(QuestObjectiveHandler)}.
 */
public final class QuestObjectiveRegistry {

    private final Map<String, QuestObjectiveHandler> handlers;

    public QuestObjectiveRegistry() {
        // LinkedHashMap keeps registration order for getAllIds and nextId; the synchronized
        // wrapper guards single calls only, so the iterations below hold its lock.
        this.handlers = Collections.synchronizedMap(new LinkedHashMap<>());
    }

    public void register(QuestObjectiveHandler handler) {
        if (handler == null || handler.getType() == null) {
            throw new IllegalArgumentException("Handler and its type cannot be null");
        }
        // A second handler with the same id replaces the first but keeps the first one's position
        // in the order.
        handlers.put(handler.getType().id().toLowerCase(), handler);
    }

    public QuestObjectiveHandler get(String typeId) {
        if (typeId == null) return null;
        return handlers.get(typeId.toLowerCase());
    }

    public boolean isRegistered(String typeId) {
        return typeId != null && handlers.containsKey(typeId.toLowerCase());
    }

    public Collection<QuestObjectiveHandler> getAll() {
        synchronized (handlers) {
            // Copied under the lock because iterating a synchronized map unlocked can throw
            // ConcurrentModificationException if another thread registers meanwhile.
            return List.copyOf(handlers.values());
        }
    }

    public List<String> getAllIds() {
        synchronized (handlers) {
            return new ArrayList<>(handlers.keySet());
        }
    }

    /** Returns the next objective id, wrapping around at the end of the list. */
    public String nextId(String currentId) {
        List<String> ids = getAllIds();
        if (ids.isEmpty()) return BuiltInObjectives.TALK_NPC;
        // An unknown or null id gives index -1, so the first id is returned; e.g. for [talk_npc,
        // collect_item], COLLECT_ITEM yields talk_npc.
        int idx = ids.indexOf(currentId == null ? "" : currentId.toLowerCase());
        return ids.get((idx + 1) % ids.size());
    }

    // ----- Public translation helpers (used by the GUI / command surfaces) -----

    /**
     * Returns the localized display name of an objective type for the
     * given sender, falling back to the type's own display name when no
     * translation key exists.
     */
    public static String localizedName(Messages messages, CommandSender sender, QuestObjectiveType type) {
        if (type == null) return "";
        // For collect_item the key is quest.objective-types.collect_item.name; the description and
        // hint helpers below follow the same pattern with .description and .hint.
        String key = "quest.objective-types." + type.id() + ".name";
        if (messages != null && messages.hasKey(key)) {
            return messages.raw(sender, key);
        }
        return type.displayName();
    }

    public static String localizedDescription(Messages messages, CommandSender sender, QuestObjectiveType type) {
        if (type == null) return "";
        String key = "quest.objective-types." + type.id() + ".description";
        if (messages != null && messages.hasKey(key)) {
            return messages.raw(sender, key);
        }
        return type.description();
    }

    public static String localizedHint(Messages messages, CommandSender sender, QuestObjectiveType type) {
        if (type == null) return "";
        String key = "quest.objective-types." + type.id() + ".hint";
        if (messages != null && messages.hasKey(key)) {
            return messages.raw(sender, key);
        }
        return type.targetHint();
    }
}
