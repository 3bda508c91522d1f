/*
 * Renders each online player's tracked quest once per second, as a boss bar or an action-bar line
 * depending on their HudMode. The ticker from start calls refreshPlayer for every online player.
 * refreshPlayer reads the mode, tracked quest and progress from the quest manager, then combines
 * buildSummaryLine's text with computeRatio's fill. The bossBars map is the state shared between
 * ticks: a bar is created on first need and removed as soon as the player leaves BOSSBAR display,
 * and stop or removePlayer hide whatever is left.
 */
package ru.aldaro.quest.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.model.PlayerQuestProgress;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;
import ru.aldaro.util.TextUtil;

/**
 * Shows a live, auto-updating HUD summary of the player's tracked quest —
 * either as a Minecraft {@link BossBar} (top of screen) or as an
 * {@link Player#sendActionBar(net.kyori.adventure.text.Component) ActionBar}
 * above the hotbar. The mode is per-player ({@link QuestManager#getHudMode}).
 *
 * <p>A single repeating task ticks once per second and shows/hides the
 * boss bar for each tracked player as their state changes.
 */
public final class QuestTrackerHud {

    private final AldaRoPlugin plugin;
    /** Per-player boss bars (only present in BOSSBAR mode). */
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    /**
     * Null when the ticker is not running, so stop can run before start, or twice, without error.
     */
    private BukkitTask task;

    /** How the tracked-quest HUD is rendered, per player. */
    public enum HudMode {
        BOSSBAR("BossBar (top bar)"),
        ACTIONBAR("ActionBar (above hotbar)"),
        OFF("Disabled");

        private final String label;
        HudMode(String label) { this.label = label; }
        public String getLabel() { return label; }

        /** Returns the next mode in the cycle (…OFF → BOSSBAR). */
        public HudMode next() {
            HudMode[] v = values();
            // Wraps by ordinal: OFF has ordinal 2, so (2 + 1) % 3 = 0 gives BOSSBAR; a new
            // constant joins the cycle in declaration order.
            return v[(ordinal() + 1) % v.length];
        }
    }

    public QuestTrackerHud(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Starts the per-second refresh ticker, cancelling any previous one. */
    public void start() {
        // Cancelling first keeps repeated start calls from leaving two timers; it also hides every
        // bar, which the next tick recreates.
        stop();
        // runTaskTimer runs on the main server thread, first after 20 ticks and then every 20,
        // which is one second at the normal tick rate.
        task = Bukkit.getScheduler().runTaskTimer(plugin,
                () -> {
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        refreshPlayer(p);
                    }
                },
                20L, 20L);
    }

    /** Cancels the ticker and hides every boss bar. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Map.Entry<UUID, BossBar> e : bossBars.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) p.hideBossBar(e.getValue());
        }
        bossBars.clear();
    }

    /** Removes a player's boss bar (call on quit). */
    public void removePlayer(Player player) {
        BossBar b = bossBars.remove(player.getUniqueId());
        if (b != null) player.hideBossBar(b);
    }

    /**
     * Refreshes the tracked-quest HUD for a single player, honouring their
     * chosen {@link HudMode}. In BOSSBAR mode we reuse one BossBar
     * instance; in ACTIONBAR mode we send a single-line actionbar.
     */
    public void refreshPlayer(Player player) {
        // Suspend all active HUD while a cutscene is playing.
        if (plugin.getCutscenePlayer().isPlaying(player.getUniqueId())) {
            // Each early return hides the bar so none lingers from an earlier tick; an action-bar
            // line is simply not resent.
            hideBossBarOnly(player);
            return;
        }

        HudMode mode = plugin.getQuestManager().getHudMode(player.getUniqueId());
        if (mode == HudMode.OFF) {
            hideBossBarOnly(player);
            return;
        }

        Quest quest = plugin.getQuestManager().getTrackedQuest(player.getUniqueId());
        if (quest == null) {
            hideBossBarOnly(player);
            return;
        }
        PlayerQuestProgress progress = plugin.getQuestManager().getProgress(player.getUniqueId(), quest.getId());
        // A tracked quest with no progress record, or one that is NOT_STARTED or COMPLETED, shows
        // nothing.
        if (progress == null || progress.getStatus() != QuestStatus.ACTIVE) {
            hideBossBarOnly(player);
            return;
        }

        String summary = buildSummaryLine(player, quest, progress);
        float ratio = computeRatio(player, quest, progress);

        if (mode == HudMode.BOSSBAR) {
            // The factory runs only when the player has no bar yet, so showBossBar happens once
            // per bar; later ticks rename and refill the same instance.
            BossBar bar = bossBars.computeIfAbsent(player.getUniqueId(), id -> {
                BossBar created = BossBar.bossBar(TextUtil.parse(summary),
                        ratio, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
                player.showBossBar(created);
                return created;
            });
            bar.name(TextUtil.parse(summary));
            // computeRatio already gives 0..1, e.g. 2 of 3 done is about 0.667; the clamp keeps
            // the value in the range BossBar accepts.
            bar.progress(Math.max(0f, Math.min(1f, ratio)));
        } else {
            // Action bar mode: never hold a boss bar — just send a line above
            // the hotbar. The label already carries the progress text.
            hideBossBarOnly(player);
            player.sendActionBar(TextUtil.parse(summary));
        }
    }

    /** Hides (and forgets) a player's boss bar without touching the ActionBar. */
    private void hideBossBarOnly(Player player) {
        BossBar b = bossBars.remove(player.getUniqueId());
        if (b != null) player.hideBossBar(b);
    }

    private String buildSummaryLine(Player player, Quest quest, PlayerQuestProgress progress) {
        QuestObjective nextObj = null;
        // Finds the first unfinished objective in quest order; without a handler, done means
        // stored count >= amount. For objectives [done, 2/5, 0/3] the second one is shown.
        for (QuestObjective obj : quest.getObjectives()) {
            QuestObjectiveHandler h = plugin.getQuestManager().getRegistry().get(obj.getTypeId());
            boolean done = h != null
                    ? h.isCompleted(player, obj, progress.getCount(obj.getId()))
                    : progress.getCount(obj.getId()) >= obj.getAmount();
            if (!done) { nextObj = obj; break; }
        }

        // Every objective done while the quest is still ACTIVE shows the quest name with the
        // localized all-completed text.
        if (nextObj == null) {
            return "<gold>✦ " + quest.getDisplayName() + "</gold> <dark_gray>| <green>"
                    + plugin.getMessages().raw(player, "quest.hud.all-completed");
        }

        QuestObjectiveHandler h = plugin.getQuestManager().getRegistry().get(nextObj.getTypeId());
        // Objectives with no handler show their raw description with no count.
        String objText = h != null
                ? h.formatProgress(player, nextObj, progress.getCount(nextObj.getId()))
                : nextObj.getDescription();

        return "<gold>✦ " + quest.getDisplayName() + "</gold>"
                + " <dark_gray>| <yellow>" + objText;
    }

    private float computeRatio(Player player, Quest quest, PlayerQuestProgress progress) {
        // An empty objective list returns a full bar instead of dividing by zero.
        if (quest.getObjectives().isEmpty()) return 1f;
        int doneCount = 0;
        for (QuestObjective obj : quest.getObjectives()) {
            QuestObjectiveHandler h = plugin.getQuestManager().getRegistry().get(obj.getTypeId());
            boolean done = h != null
                    ? h.isCompleted(player, obj, progress.getCount(obj.getId()))
                    : progress.getCount(obj.getId()) >= obj.getAmount();
            if (done) doneCount++;
        }
        // The cast comes before the division, so 1 of 3 done gives 0.333 rather than integer 0.
        return (float) doneCount / quest.getObjectives().size();
    }
}
