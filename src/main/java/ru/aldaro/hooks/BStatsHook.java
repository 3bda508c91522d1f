/*
 * Starts bStats reporting from the constructor when config allows it, and registers four custom
 * charts. Whether metrics run is decided once, from metrics.enabled (default true) and
 * metrics.bstats-plugin-id.
 */
package ru.aldaro.hooks;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.libs.bstats.bukkit.Metrics;
import ru.aldaro.libs.bstats.charts.SimplePie;
import ru.aldaro.libs.bstats.charts.SingleLineChart;

/**
 * bStats metrics integration. The plugin ID is set in config under
 * {@code metrics.bstats-plugin-id}.
 */
public final class BStatsHook {

    /** Default bStats plugin ID. */
    public static final int DEFAULT_BSTATS_PLUGIN_ID = 36057;

    private final Metrics metrics;
    private final boolean active;

    public BStatsHook(AldaRoPlugin plugin) {
        boolean enabled = plugin.getConfig().getBoolean("metrics.enabled", true);
        int pluginId = plugin.getConfig().getInt("metrics.bstats-plugin-id", DEFAULT_BSTATS_PLUGIN_ID);

        // A false enabled flag, or a zero or negative ID, skips all setup and leaves metrics null.
        // Callers should check isActive() before using getMetrics().
        if (!enabled || pluginId <= 0) {
            this.active = false;
            this.metrics = null;
            return;
        }

        // The chart values are lambdas, so the language, the MCP flag and the quest and NPC counts
        // are read whenever bStats collects data, not at startup.
        Metrics instance = new Metrics(plugin, pluginId);

        // Custom simple pie chart - configured language
        instance.addCustomChart(new SimplePie("language_mode", () -> plugin.getMessages().getConfiguredLanguage()));
        // Custom simple pie chart - MCP enabled or disabled
        instance.addCustomChart(new SimplePie("mcp_enabled", () -> String.valueOf(plugin.getConfig().getBoolean("mcp.enabled", false))));

        // Custom line chart - totals
        instance.addCustomChart(new SingleLineChart("total_quests", () -> plugin.getQuestManager().getAll().size()));
        instance.addCustomChart(new SingleLineChart("total_npcs", () -> plugin.getNpcManager().getAll().size()));

        // Both fields are assigned only after every chart is added; active is true exactly when
        // metrics is non-null.
        this.metrics = instance;
        this.active = true;
        plugin.getLogger().info("bStats metrics enabled (plugin ID: " + pluginId + ").");
    }

    public boolean isActive() {
        return active;
    }

    public Metrics getMetrics() {
        return metrics;
    }
}
