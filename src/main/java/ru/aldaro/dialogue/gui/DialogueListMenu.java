/*
 * Paged, searchable list of all dialogues: a left click opens the editor and a right click plays
 * the dialogue. Each build filters the manager's dialogues by searchQuery, clamps page to the
 * pages that exist and fills up to 28 inner slots. The search text and page live in this instance.
 * A new search builds a fresh menu on page 0, while clearing the search or turning a page changes
 * the fields and redraws.
 */
package ru.aldaro.dialogue.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.hub.MainHubMenu;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class DialogueListMenu extends BaseMenu {

    /**
     * Text as entered and trimmed by the search prompt; empty means no filter.
     */
    private String searchQuery = "";
    /**
     * Zero-based; build clamps it to the last existing page.
     */
    private int page = 0;

    public DialogueListMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "dialogue.list.title"));
    }

    /**
     * Restores a search and page; null becomes an empty query and a negative page becomes 0.
     */
    public DialogueListMenu(AldaRoPlugin plugin, Player player, String searchQuery, int page) {
        this(plugin, player);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.LIME_STAINED_GLASS_PANE);

        // Filter by id or by display name without formatting, case-insensitively.
        String q = searchQuery.toLowerCase(Locale.ROOT);
        List<Dialogue> filtered = new ArrayList<>();
        for (Dialogue d : plugin.getDialogueManager().getAll()) {
            // An empty query keeps every dialogue; otherwise the query must occur in the id or in
            // the display name with MiniMessage tags stripped.
            if (!q.isEmpty()
                    && !d.getId().toLowerCase(Locale.ROOT).contains(q)
                    && !TextUtil.stripMiniMessage(d.getDisplayName()).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            filtered.add(d);
        }

        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        // At least one page even for no matches; 30 matches give ceil(30 / 28) = 2 pages, and a
        // stored page of 5 is clamped to 1, which starts at index 28 and shows two items.
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= filtered.size()) break;
            Dialogue d = filtered.get(idx);
            setButton(innerSlots[i], TextUtil.item(Material.WRITABLE_BOOK,
                    tr("dialogue.list.item-name", "name", d.getDisplayName()),
                    trList("dialogue.list.item-lore",
                            "id", d.getId(),
                            "mode", trEnum(d.getDisplayMode()),
                            "nodes", d.getNodes().size())),
                    e -> {
                        // A right click closes the menu and starts the dialogue for the player,
                        // with null as the third argument; any other click opens its editor.
                        if (e.isRightClick()) {
                            player.closeInventory();
                            plugin.getDialogueManager().open(player, d, null);
                        } else {
                            new DialogueEditMenu(plugin, player, d).open();
                        }
                    });
        }

        setButton(4, TextUtil.item(Material.COMPASS,
                tr("dialogue.list.search-btn.title"),
                trList("dialogue.list.search-btn.lore",
                        "filter", (searchQuery.isEmpty() ? tr("dialogue.list.filter-all") : searchQuery))),
                e -> {
                    // A right click clears the filter and goes back to page 0 in this instance;
                    // otherwise the prompt result opens a new menu on page 0.
                    if (e.isRightClick()) {
                        searchQuery = "";
                        page = 0;
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("dialogue.list.search-dialog.title"),
                                tr("dialogue.list.search-dialog.hint"),
                                tr("dialogue.list.search-dialog.label"),
                                searchQuery,
                                val -> new DialogueListMenu(plugin, player, val.trim(), 0).open(),
                                this::open);
                    }
                });

        setButton(48, TextUtil.item(Material.EMERALD, tr("dialogue.list.create-btn")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("dialogue.list.create-dialog.title"),
                        tr("dialogue.list.create-dialog.hint"),
                        tr("dialogue.list.create-dialog.label"), "", id -> {
                            String clean = id.trim();
                            // A new id must pass TextUtil.isValidId and not already exist in the
                            // manager; on failure the player gets a message and this menu reopens.
                            if (!TextUtil.isValidId(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                                return;
                            }
                            if (plugin.getDialogueManager().exists(clean)) {
                                plugin.getMessages().send(player, "dialogue.already-exists", Map.of("id", clean));
                                open();
                                return;
                            }
                            Dialogue created = plugin.getDialogueManager().create(clean, player);
                            plugin.getMessages().send(player, "dialogue.created", Map.of("id", clean));
                            new DialogueEditMenu(plugin, player, created).open();
                        }, this::open));

        // Each page arrow is placed only when a page exists in that direction.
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
        setButton(49, TextUtil.item(Material.BARRIER, tr("dialogue.list.back-to-hub")),
                e -> new MainHubMenu(plugin, player).open());
    }
}
