/*
 * Detects PlaceholderAPI once, at construction. If it is present, registers an expansion that
 * answers %storycraft_...% requests using the quest manager and cutscene player. The same
 * detection result gates apply(), which runs dialogue text through PlaceholderAPI for a given
 * player. When PlaceholderAPI is missing, nothing is registered and apply() returns its input
 * unchanged.
 */
package ru.aldaro.hooks;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import ru.aldaro.AldaRoPlugin;

/**
 * Built-in PlaceholderAPI expansion ({@code %storycraft_...%}) plus helper
 * for resolving PlaceholderAPI placeholders inside dialogue messages.
 */
public final class PlaceholderHook {

    private final boolean available;

    public PlaceholderHook(AldaRoPlugin plugin) {
        this.available = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        if (available) {
            new AldaRoExpansion(plugin).register();
            plugin.getLogger().info("PlaceholderAPI hooked.");
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /** Resolves PlaceholderAPI placeholders in a string (no-op if PAPI is absent). */
    public String apply(Player player, String text) {
        // Null or empty text and a null player are returned as they are, without being handed to
        // PlaceholderAPI.
        if (!available || text == null || text.isEmpty() || player == null) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /**
     * Expansion exposing AldaRo values as {@code %storycraft_<param>%}.
     */
    private static final class AldaRoExpansion extends PlaceholderExpansion {

        private final AldaRoPlugin plugin;

        private AldaRoExpansion(AldaRoPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        @NotNull
        public String getIdentifier() {
            return "aldaro";
        }

        @Override
        @NotNull
        public String getAuthor() {
            return "AldaRo";
        }

        @Override
        @NotNull
        public String getVersion() {
            return plugin.getPluginMeta().getVersion();
        }

        @Override
        public boolean persist() {
            // Returning true keeps the expansion registered when PlaceholderAPI reloads its
            // expansions.
            return true;
        }

        @Override
        public String onPlaceholderRequest(Player player, @NotNull String params) {
            // With no player there is no UUID to look up, so every parameter resolves to an empty
            // string.
            if (player == null) {
                return "";
            }
            // Parameters are lowercased first, so %storycraft_Active_Quests% matches
            // active_quests. An unmatched name yields null, which PlaceholderAPI treats as an
            // unknown placeholder.
            return switch (params.toLowerCase()) {
                case "active_quests" -> String.valueOf(plugin.getQuestManager().getActiveCount(player.getUniqueId()));
                case "completed_quests" -> String.valueOf(plugin.getQuestManager().getCompletedCount(player.getUniqueId()));
                case "in_cutscene" -> plugin.getCutscenePlayer().isPlaying(player.getUniqueId()) ? "true" : "false";
                case "tracked_quest" -> {
                    String tracked = plugin.getQuestManager().getTrackedQuestName(player.getUniqueId());
                    // A player with no tracked quest gets an empty string rather than null, since
                    // null would mark the placeholder as unknown.
                    yield tracked != null ? tracked : "";
                }
                default -> null;
            };
        }
    }
}
