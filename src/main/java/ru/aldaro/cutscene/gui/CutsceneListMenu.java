/*
 * Paged, searchable list of all cutscenes: a left click opens the settings menu and a right click
 * plays the cutscene. Each build filters the manager's cutscenes by searchQuery, clamps page to
 * the pages that exist and fills up to 28 inner slots. A new search builds a fresh menu on page 0,
 * while clearing the search or turning a page changes the fields and redraws.
 */
package ru.aldaro.cutscene.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.hub.MainHubMenu;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class CutsceneListMenu extends BaseMenu {

    private String searchQuery = "";
    private int page = 0;

    public CutsceneListMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "cutscene.gui.list.title"));
    }

    public CutsceneListMenu(AldaRoPlugin plugin, Player player, String searchQuery, int page) {
        this(plugin, player);
        this.searchQuery = searchQuery;
        this.page = page;
    }

    @Override
    protected void build() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);

        // Filter by id or by display name without formatting, case-insensitively.
        String q = searchQuery.toLowerCase(Locale.ROOT);
        List<Cutscene> filtered = new ArrayList<>();
        for (Cutscene cs : plugin.getCutsceneManager().getAll()) {
            if (q.isEmpty()
                    || cs.getId().toLowerCase(Locale.ROOT).contains(q)
                    || TextUtil.stripMiniMessage(cs.getDisplayName()).toLowerCase(Locale.ROOT).contains(q)) {
                filtered.add(cs);
            }
        }

        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length && start + i < filtered.size(); i++) {
            Cutscene cs = filtered.get(start + i);
            setButton(innerSlots[i], TextUtil.item(Material.FILLED_MAP,
                    tr("cutscene.gui.list.item-name", "name", cs.getDisplayName()),
                    trList("cutscene.gui.list.item-lore",
                            "id", cs.getId(),
                            "keyframes", cs.getKeyframes().size(),
                            "duration", String.format(Locale.US, "%.1f", cs.getTotalDurationSeconds()),
                            "focus", cs.getFocusPoints().size())),
                    e -> {
                        // A right click closes the menu and plays the cutscene; any other click
                        // opens its settings.
                        if (e.isRightClick()) {
                            player.closeInventory();
                            plugin.getCutscenePlayer().play(player, cs);
                        } else {
                            new CutsceneSettingsMenu(plugin, player, cs).open();
                        }
                    });
        }

        setButton(4, TextUtil.item(Material.COMPASS,
                tr("cutscene.gui.list.search-title"),
                trList("cutscene.gui.list.search-lore",
                        "filter", searchQuery.isEmpty() ? tr("cutscene.gui.list.filter-all") : searchQuery)),
                e -> {
                    // A right click clears the filter in place; otherwise the prompt result opens
                    // a new menu on page 0.
                    if (e.isRightClick()) {
                        searchQuery = "";
                        page = 0;
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.list.search-dialog-title"),
                                tr("cutscene.gui.list.search-dialog-hint"),
                                tr("cutscene.gui.list.search-dialog-label"),
                                searchQuery,
                                val -> new CutsceneListMenu(plugin, player, val.trim(), 0).open(),
                                this::open);
                    }
                });

        setButton(48, TextUtil.item(Material.EMERALD, tr("cutscene.gui.list.create-title")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("cutscene.gui.list.create-dialog-title"),
                        tr("cutscene.gui.list.create-dialog-hint"),
                        tr("cutscene.gui.list.create-dialog-label"), "", id -> {
                            // An invalid or taken id sends a message and reopens this list.
                            String clean = id.trim();
                            if (!TextUtil.isValidId(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                                return;
                            }
                            if (plugin.getCutsceneManager().exists(clean)) {
                                plugin.getMessages().send(player, "cutscene.already-exists", "id", clean);
                                open();
                                return;
                            }
                            new CutsceneSettingsMenu(plugin, player, plugin.getCutsceneManager().create(clean)).open();
                        }, this::open));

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
        setButton(49, TextUtil.item(Material.BARRIER, tr("cutscene.gui.list.back-to-hub")),
                e -> new MainHubMenu(plugin, player).open());
    }
}
