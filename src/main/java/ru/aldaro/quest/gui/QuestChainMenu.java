/*
 * One class serves two views, chosen by whether focusQuest is null. The overview pages through
 * every chain from getAllChains in 28 slots, lists up to six steps per chain, and opens the focus
 * view anchored at a chain's first quest when clicked. The focus view shows buildChainFor as a
 * seven-slot ribbon with its own paging. It adds buttons to set or clear the previous and next
 * links, to toggle auto start of the next quest, and to navigate back. Link changes go through
 * QuestManager, and a false result from linkChain is reported as a cycle. The page field is the
 * only mutable state and is clamped on every build.
 */
package ru.aldaro.quest.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.manager.QuestManager;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.ui.PickerMenus;
import ru.aldaro.util.TextUtil;

/**
 * Quest chain overview and per-chain ribbon editor.
 * <p>
 * {@link #QuestChainMenu(AldaRoPlugin, Player)} — paginated list of all chains.<br>
 * {@link #QuestChainMenu(AldaRoPlugin, Player, Quest)} — paginated ribbon editor for the chain of one quest.
 */
public final class QuestChainMenu extends BaseMenu {

    /**
     * A null value selects the overview. It is final, so moving between views always opens a new
     * menu instance.
     */
    private final Quest focusQuest;
    private int page = 0;

    public QuestChainMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6,
                plugin.getMessages().raw(player, "quest.gui.chain.title-all"));
        this.focusQuest = null;
    }

    /**
     * A null focusQuest falls back to the overview title, and build() then draws the overview, so
     * this constructor is safe to call with null.
     */
    public QuestChainMenu(AldaRoPlugin plugin, Player player, Quest focusQuest) {
        super(plugin, player, 6,
                focusQuest != null
                        ? plugin.getMessages().raw(player, "quest.gui.chain.title-focus", "id", focusQuest.getId())
                        : plugin.getMessages().raw(player, "quest.gui.chain.title-all"));
        this.focusQuest = focusQuest;
    }

    @Override
    protected void build() {
        if (focusQuest == null) {
            buildOverview();
        } else {
            buildQuestChain();
        }
    }

    private void buildOverview() {
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);

        // Each chain list must be non-empty, because getFirst() is called on it below.
        List<List<Quest>> chains = plugin.getQuestManager().getAllChains();
        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        int totalPages = Math.max(1, (int) Math.ceil((double) chains.size() / perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= chains.size()) {
                break;
            }
            List<Quest> chain = chains.get(idx);
            Quest first = chain.getFirst();
            boolean isMulti = chain.size() > 1;

            String summary = chain.stream().map(Quest::getId).collect(Collectors.joining(" → "));
            // The lore array holds one header, up to six step lines, a blank line and the click
            // hint. A chain of 9 steps gives 6 + 3 = 9 entries, with steps 7 to 9 left out, and a
            // chain of 2 steps gives 5 entries.
            String[] lore = new String[Math.min(chain.size(), 6) + 3];
            lore[0] = tr("quest.gui.chain.overview-steps", "count", String.valueOf(chain.size()));
            int row = 1;
            for (int j = 0; j < chain.size() && j < 6; j++) {
                Quest step = chain.get(j);
                lore[row++] = "<yellow>" + (j + 1) + ". <white>" + step.getDisplayName()
                        + " <dark_gray>(" + step.getId() + ")"
                        + (step.isAutoStartNextQuest() ? " " + tr("quest.gui.chain.auto-tag") : "");
            }
            // At this point row equals min(size, 6) + 1, so these two writes fill exactly the last
            // two array entries.
            lore[row++] = "";
            lore[row] = tr("quest.gui.chain.overview-click");

            // Multi-step chains show IRON_CHAIN with a title that includes the step count; a
            // single-quest chain shows BOOK.
            setButton(innerSlots[i], TextUtil.item(
                            isMulti ? Material.IRON_CHAIN : Material.BOOK,
                            isMulti
                                    ? tr("quest.gui.chain.overview-item-multi",
                                    "id", first.getId(),
                                    "count", String.valueOf(chain.size()))
                                    : tr("quest.gui.chain.overview-item-single", "id", first.getId()),
                            lore),
                    e -> new QuestChainMenu(plugin, player, first).open());
        }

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

        setButton(49, TextUtil.item(Material.BARRIER, tr("quest.gui.chain.back-to-list")),
                e -> new QuestAdminListMenu(plugin, player).open());
    }

    private void buildQuestChain() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        List<Quest> chain = plugin.getQuestManager().buildChainFor(focusQuest.getId());
        // The ribbon uses the seven inner slots of row 1. The paging arrows sit at slots 9 and 17,
        // at the two ends of that row.
        int[] ribbonSlots = {10, 11, 12, 13, 14, 15, 16};
        int perPage = ribbonSlots.length;
        // A chain of 10 steps gives 2 ribbon pages, and page 1 shows steps 8 to 10 in slots 10 to
        // 12. The displayed index is idx + 1, so numbering continues across pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) chain.size() / perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < ribbonSlots.length; i++) {
            int idx = start + i;
            if (idx >= chain.size()) {
                break;
            }
            Quest step = chain.get(idx);
            // The focused step is found by id and marked with ENCHANTED_BOOK and the current-step
            // title.
            boolean current = step.getId().equals(focusQuest.getId());
            setButton(ribbonSlots[i], TextUtil.item(
                            current ? Material.ENCHANTED_BOOK : Material.BOOK,
                            current
                                    ? tr("quest.gui.chain.step-title-current", "index", String.valueOf(idx + 1), "name", step.getDisplayName())
                                    : tr("quest.gui.chain.step-title", "index", String.valueOf(idx + 1), "name", step.getDisplayName()),
                            trList("quest.gui.chain.step-lore",
                                    "id", step.getId(),
                                    "objectives", String.valueOf(step.getObjectives().size()),
                                    "autostart", step.isAutoStartNextQuest() ? tr("common.yes") : tr("common.no"),
                                    "action", current ? tr("quest.gui.chain.step-action-current") : tr("quest.gui.chain.step-action-other"))),
                    e -> {
                        // Left-click on another step re-anchors the ribbon; any other click opens the quest editor.
                        if (current || e.isRightClick()) {
                            new QuestEditMenu(plugin, player, step).open();
                        } else {
                            new QuestChainMenu(plugin, player, step).open();
                        }
                    });
        }

        if (page > 0) {
            setButton(9, TextUtil.item(Material.ARROW, tr("quest.gui.chain.ribbon-prev")), e -> {
                page--;
                redraw();
            });
        }
        if (page < totalPages - 1) {
            setButton(17, TextUtil.item(Material.ARROW, tr("quest.gui.chain.ribbon-next")), e -> {
                page++;
                redraw();
            });
        }

        // Held in a local variable so the click handlers below share one manager reference.
        QuestManager qm = plugin.getQuestManager();

        // Both ids are tested with isEmpty(), so an empty string means no link in that direction.
        // The next id comes from a fresh snapshot of all quests.
        String prevId = focusQuest.getPrerequisiteQuestId();
        String nextId = QuestManager.findNextQuestId(snapshotMap(), focusQuest.getId());

        // Right-click clears the prerequisite link immediately. Left-click opens the quest picker.
        // Every picker outcome reopens this menu, which rebuilds the labels from current links.
        setButton(29, TextUtil.item(Material.REDSTONE_TORCH,
                        tr("quest.gui.chain.prev-title"),
                        trList("quest.gui.chain.prev-lore",
                                "current", prevId.isEmpty() ? tr("quest.gui.chain.prev-none") : prevId)),
                e -> {
                    if (e.isRightClick()) {
                        qm.unlinkPrev(focusQuest);
                        redraw();
                    } else {
                        PickerMenus.pickQuest(plugin, player, val -> {
                            String clean = val.trim();
                            // Submitting a blank value is treated as clearing the link, the same
                            // as a right-click.
                            if (clean.isEmpty()) {
                                qm.unlinkPrev(focusQuest);
                            } else if (!qm.exists(clean)) {
                                plugin.getMessages().send(player, "not-found", "id", clean);
                            } else if (!qm.linkChain(clean, focusQuest.getId())) {
                                plugin.getMessages().send(player, "quest.chain.cycle");
                            } else {
                                plugin.getMessages().send(player, "quest.chain.linked",
                                        "prev", clean, "next", focusQuest.getId());
                            }
                            this.open();
                        }, this::open);
                    }
                });

        setButton(31, TextUtil.item(
                        focusQuest.isAutoStartNextQuest() ? Material.LIME_DYE : Material.GRAY_DYE,
                        tr("quest.gui.chain.autostart-title"),
                        trList("quest.gui.chain.autostart-lore",
                                "state", focusQuest.isAutoStartNextQuest()
                                        ? tr("common.enabled")
                                        : tr("common.disabled"))),
                e -> {
                    // The flag is flipped in place and saved through the manager right away,
                    // before the redraw shows the new dye colour.
                    focusQuest.setAutoStartNextQuest(!focusQuest.isAutoStartNextQuest());
                    qm.save(focusQuest);
                    redraw();
                });

        setButton(33, TextUtil.item(Material.IRON_CHAIN,
                        tr("quest.gui.chain.next-title"),
                        trList("quest.gui.chain.next-lore",
                                "current", nextId.isEmpty() ? tr("quest.gui.chain.next-none") : nextId)),
                e -> {
                    // Mirrors the previous-link button: right-click clears the next link, and
                    // left-click picks a quest with the same blank, unknown-id and cycle handling.
                    if (e.isRightClick()) {
                        qm.unlinkNext(focusQuest);
                        redraw();
                    } else {
                        PickerMenus.pickQuest(plugin, player, val -> {
                            String clean = val.trim();
                            if (clean.isEmpty()) {
                                qm.unlinkNext(focusQuest);
                            } else if (!qm.exists(clean)) {
                                plugin.getMessages().send(player, "not-found", "id", clean);
                            } else if (!qm.linkChain(focusQuest.getId(), clean)) {
                                plugin.getMessages().send(player, "quest.chain.cycle");
                            } else {
                                plugin.getMessages().send(player, "quest.chain.linked",
                                        "prev", focusQuest.getId(), "next", clean);
                            }
                            this.open();
                        }, this::open);
                    }
                });

        // Overview + back buttons.
        setButton(48, TextUtil.item(Material.BOOKSHELF,
                tr("quest.gui.chain.all-chains-title"),
                tr("quest.gui.chain.all-chains-lore")),
                e -> new QuestChainMenu(plugin, player).open());
        // Returns to the editor of the focused quest rather than to the list.
        setButton(49, TextUtil.item(Material.ARROW,
                        tr("quest.gui.chain.back-to-quest", "id", focusQuest.getId())),
                e -> new QuestEditMenu(plugin, player, focusQuest).open());
    }

    /** Snapshot of all quests keyed by id, for {@link QuestManager#findNextQuestId}. */
    private Map<String, Quest> snapshotMap() {
        // LinkedHashMap keeps the order of getAll(). If an id repeats, the later quest replaces
        // the earlier one. The map is rebuilt on every build, so it reflects links changed just
        // before.
        Map<String, Quest> map = new LinkedHashMap<>();
        for (Quest q : plugin.getQuestManager().getAll()) {
            map.put(q.getId(), q);
        }
        return map;
    }
}
