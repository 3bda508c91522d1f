/*
 * Renders a six-row journal of the viewing player's quests, split into three tabs by quest status,
 * with paging, per-objective progress lines, quest tracking, abandoning and a HUD mode cycle
 * button. build() recomputes everything from the quest manager on every call. The tab and page
 * fields are the only state kept between redraws. Every button handler changes that state or the
 * manager and then calls redraw(), so the view is always rebuilt from current data. The page is
 * clamped during build, so handlers can step it without bounds checks.
 */
package ru.aldaro.quest.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.manager.QuestTrackerHud;
import ru.aldaro.quest.model.PlayerQuestProgress;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/**
 * Player quest journal with HUD mode toggle.
 */
public final class PlayerQuestJournalMenu extends BaseMenu {

    /**
     * Chooses which status the list shows: ACTIVE shows ACTIVE quests, AVAILABLE shows NOT_STARTED
     * quests and COMPLETED shows COMPLETED quests.
     */
    private enum Tab {
        ACTIVE("Active"),
        AVAILABLE("Available"),
        COMPLETED("Completed");

        final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /**
     * Both fields outlive redraw() because build() reads them on each pass. Every tab switch
     * resets page to 0.
     */
    private Tab tab = Tab.ACTIVE;
    private int page = 0;

    public PlayerQuestJournalMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "quest.gui.journal.title"));
    }

    @Override
    protected void build() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);

        // The selected tab gets its own icon and the "-selected" message key. Resetting page on
        // click means a newly chosen tab always opens on its first page.
        setButton(2, TextUtil.item(tab == Tab.ACTIVE ? Material.WRITABLE_BOOK : Material.BOOK,
                tr(tab == Tab.ACTIVE ? "quest.gui.journal.tab-active-selected" : "quest.gui.journal.tab-active")), e -> {
            tab = Tab.ACTIVE;
            page = 0;
            redraw();
        });
        setButton(4, TextUtil.item(tab == Tab.AVAILABLE ? Material.EMERALD : Material.PAPER,
                tr(tab == Tab.AVAILABLE ? "quest.gui.journal.tab-available-selected" : "quest.gui.journal.tab-available")), e -> {
            tab = Tab.AVAILABLE;
            page = 0;
            redraw();
        });
        setButton(6, TextUtil.item(tab == Tab.COMPLETED ? Material.ENCHANTED_BOOK : Material.BOOK,
                tr(tab == Tab.COMPLETED
                        ? "quest.gui.journal.tab-completed-selected"
                        : "quest.gui.journal.tab-completed")), e -> {
            tab = Tab.COMPLETED;
            page = 0;
            redraw();
        });

        // A quest whose status matches none of the three tabs is never listed. The order follows
        // getAll().
        List<Quest> list = new ArrayList<>();
        for (Quest q : plugin.getQuestManager().getAll()) {
            QuestStatus st = plugin.getQuestManager().getStatus(player.getUniqueId(), q.getId());
            if (tab == Tab.ACTIVE && st == QuestStatus.ACTIVE) {
                list.add(q);
            } else if (tab == Tab.AVAILABLE && st == QuestStatus.NOT_STARTED) {
                list.add(q);
            } else if (tab == Tab.COMPLETED && st == QuestStatus.COMPLETED) {
                list.add(q);
            }
        }

        // The 28 inner slots of rows 1 to 4, columns 1 to 7, which leaves the filled border
        // untouched.
        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        // For example, 30 quests over 28 slots gives ceil(1.07) = 2 pages. An empty list still
        // gives 1 page, so the clamp below yields page 0 rather than -1.
        int totalPages = Math.max(1, (int) Math.ceil((double) list.size() / perPage));
        // The list can shrink between redraws, for example after abandoning the only quest on the
        // last page. Without this clamp, start would point past the list and the page would render
        // empty.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        // Read once before the loop and compared by id against each listed quest.
        Quest tracked = plugin.getQuestManager().getTrackedQuest(player.getUniqueId());

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= list.size()) {
                break;
            }
            Quest q = list.get(idx);
            List<String> lore = new ArrayList<>();
            lore.add("<gray>" + q.getDescription());
            lore.add("");
            PlayerQuestProgress prog = plugin.getQuestManager().getProgress(player.getUniqueId(), q.getId());
            for (QuestObjective obj : q.getObjectives()) {
                QuestObjectiveHandler h = plugin.getQuestManager().getRegistry().get(obj.getTypeId());
                // A missing progress record counts as zero for every objective.
                int count = prog != null ? prog.getCount(obj.getId()) : 0;
                // When no handler is registered for the objective's type id, completion falls back
                // to count >= amount and the line shows the raw objective description.
                boolean done = h != null ? h.isCompleted(player, obj, count) : count >= obj.getAmount();
                String line = h != null ? h.formatProgress(player, obj, count) : obj.getDescription();
                lore.add((done ? "<green>\u2714 " : "<yellow>\u2022 ") + line);
            }
            // Only active quests carry the track and abandon hints, which matches the click
            // handler ignoring clicks on the other tabs.
            if (tab == Tab.ACTIVE) {
                boolean isTracked = tracked != null && tracked.getId().equals(q.getId());
                lore.add("");
                lore.add(tr(isTracked ? "quest.gui.journal.tracked" : "quest.gui.journal.click-track"));
                lore.add(tr("quest.gui.journal.shift-right-abandon"));
            }
            Material icon = (tab == Tab.COMPLETED
                    ? Material.ENCHANTED_BOOK
                    : (tab == Tab.ACTIVE ? Material.FILLED_MAP : Material.PAPER));
            setButton(innerSlots[i], TextUtil.item(icon,
                    "<gold><bold>" + q.getDisplayName() + "</bold></gold>", lore), e -> {
                if (tab == Tab.ACTIVE) {
                    // Shift plus right-click abandons the quest. Any other click makes it the
                    // tracked quest. Both paths redraw so the tracked marker and the list update.
                    if (e.isShiftClick() && e.isRightClick()) {
                        plugin.getQuestManager().abandonQuest(player, q.getId());
                        redraw();
                    } else {
                        plugin.getQuestManager().setTrackedQuest(player, q.getId());
                        redraw();
                    }
                }
            });
        }

        // The mode is captured at build time. The handler advances from that captured value, which
        // stays current because every click triggers a redraw.
        QuestTrackerHud.HudMode hudMode = plugin.getQuestManager().getHudMode(player.getUniqueId());
        setButton(48, TextUtil.item(Material.BEACON,
                tr("quest.gui.journal.hud-title", "mode", trEnum(hudMode)),
                tr("quest.gui.journal.hud-lore")), e -> {
            plugin.getQuestManager().setHudMode(player, hudMode.next());
            redraw();
        });

        // The previous and next arrows appear only when a page exists in that direction. Their
        // handlers just step page and rely on the clamp in the next build.
        if (page > 0) {
            setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> {
                page--;
                redraw();
            });
        }
        if (page < totalPages - 1) {
            setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> {
                page++;
                redraw();
            });
        }
        setButton(49, TextUtil.item(Material.BARRIER, tr("common.close")), e -> player.closeInventory());

    }
}
