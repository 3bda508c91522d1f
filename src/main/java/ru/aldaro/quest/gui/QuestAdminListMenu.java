/*
 * Lists all quests for administrators, filtered by a case-insensitive substring search on the
 * quest id or on the display name after TextUtil.stripMiniMessage, and paged over 28 slots.
 * Left-clicking a quest opens its editor, and right-clicking starts it for the viewer through
 * tryStartQuest with true as the third argument. Search and creation go through the dialog input
 * service. A submitted search opens a new instance carrying the query at page 0, while cancelling
 * reopens this instance unchanged. Further buttons lead to the main hub and the chain overview.
 */
package ru.aldaro.quest.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.hub.MainHubMenu;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class QuestAdminListMenu extends BaseMenu {

    /**
     * Never null, because the four-argument constructor maps null to "". The filter relies on this
     * when it lowercases the query.
     */
    private String searchQuery = "";
    private int page = 0;

    public QuestAdminListMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "quest.gui.admin-list.title"));
    }

    /**
     * Used to carry a search result into a new menu instance. A negative page is raised to 0, and
     * a page that is too large is clamped later in build().
     */
    public QuestAdminListMenu(AldaRoPlugin plugin, Player player, String searchQuery, int page) {
        this(plugin, player);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.MAGENTA_STAINED_GLASS_PANE);

        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the server's
        // default locale.
        String q = searchQuery.toLowerCase(Locale.ROOT);
        List<Quest> filtered = new ArrayList<>();
        for (Quest quest : plugin.getQuestManager().getAll()) {
            // An empty query matches every quest. Otherwise a quest is kept if either its id or
            // its stripped display name contains the query; for example, "iron" matches the id
            // "mine_iron".
            if (q.isEmpty()
                    || quest.getId().toLowerCase(Locale.ROOT).contains(q)
                    || TextUtil.stripMiniMessage(quest.getDisplayName()).toLowerCase(Locale.ROOT).contains(q)) {
                filtered.add(quest);
            }
        }

        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        // Same paging as the other lists: with 0 to 28 matches there is 1 page, and with 29
        // matches there are 2 pages, the second holding one quest in slot 10.
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= filtered.size()) {
                break;
            }
            Quest quest = filtered.get(idx);
            setButton(innerSlots[i], TextUtil.item(Material.ENCHANTED_BOOK,
                            "<yellow><bold>" + quest.getDisplayName() + "</bold></yellow>",
                            trList("quest.gui.admin-list.item-lore",
                                    "id", quest.getId(),
                                    "objectives", String.valueOf(quest.getObjectives().size()),
                                    "repeatable", quest.isRepeatable() ? tr("common.yes") : tr("common.no"))),
                    e -> {
                        // Right-click starts the quest for the admin without leaving the menu. Any
                        // other click opens the quest editor.
                        if (e.isRightClick()) {
                            plugin.getQuestManager().tryStartQuest(player, quest.getId(), true);
                        } else {
                            new QuestEditMenu(plugin, player, quest).open();
                        }
                    });
        }

        setButton(4, TextUtil.item(Material.COMPASS,
                tr("quest.gui.admin-list.search-title"),
                trList("quest.gui.admin-list.search-lore",
                        "query", searchQuery.isEmpty()
                                ? tr("quest.gui.admin-list.search-all")
                                : searchQuery)), e -> {
            // Right-click clears the filter and returns to page 0. Left-click prompts with the
            // current query prefilled; the answer is trimmed and opens a fresh list at page 0.
            if (e.isRightClick()) {
                searchQuery = "";
                page = 0;
                redraw();
            } else {
                plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.admin-list.search-dialog-title"),
                        tr("quest.gui.admin-list.search-dialog-hint"),
                        tr("quest.gui.admin-list.search-dialog-label"), searchQuery,
                        val -> new QuestAdminListMenu(plugin, player, val.trim(), 0).open(),
                        this::open);
            }
        });

        // The entered id is trimmed and then checked. An invalid id or an existing id sends a
        // message and reopens this menu. Only a new, valid id is created, after which its editor
        // opens directly.
        setButton(48, TextUtil.item(Material.EMERALD, tr("quest.gui.admin-list.create-title")), e ->
                plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.admin-list.create-dialog-title"),
                        tr("quest.gui.admin-list.create-dialog-hint"),
                        tr("quest.gui.admin-list.create-dialog-label"),
                        "",
                        id -> {
                            String clean = id.trim();
                            if (!TextUtil.isValidId(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                this.open();
                                return;
                            }
                            if (plugin.getQuestManager().exists(clean)) {
                                plugin.getMessages().send(player, "quest.already-exists", Map.of("id", clean));
                                this.open();
                                return;
                            }
                            Quest created = plugin.getQuestManager().create(clean);
                            plugin.getMessages().send(player, "quest.created", Map.of("id", clean));
                            new QuestEditMenu(plugin, player, created).open();
                        },
                        this::open));

        // The arrows appear only when a page exists in that direction. Steps past the range are
        // prevented by the clamp in build().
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
        // Slot 49 returns to the main hub and slot 50 opens the chain overview. Both open new
        // menus and keep no search state.
        setButton(49, TextUtil.item(Material.BARRIER, tr("quest.gui.admin-list.back-hub")), e -> new MainHubMenu(plugin, player).open());
        setButton(50, TextUtil.item(Material.IRON_CHAIN, tr("quest.gui.admin-list.chains-title"),
                tr("quest.gui.admin-list.chains-lore")), e -> new QuestChainMenu(plugin, player).open());
    }
}
