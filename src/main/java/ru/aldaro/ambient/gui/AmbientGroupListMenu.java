/*
 * Builds a six-row chest menu that lists every ambient group, filtered by a case-insensitive
 * substring search over the id and the markup-stripped display name, and split into pages of 28
 * inner slots. The search text and page index live on the instance and survive redraw(). A
 * submitted search opens a fresh instance at page 0 through the four-argument constructor.
 * Clicking a group opens its edit menu, and shift-right-click hands over a brush instead. The top
 * compass and the bottom row hold search, paging, a return to the hub and group creation through a
 * text dialog.
 */
package ru.aldaro.ambient.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.HostilityMode;
import ru.aldaro.hub.MainHubMenu;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/**
 * Registry of ambient NPC groups with search and pagination.
 */
public final class AmbientGroupListMenu extends BaseMenu {

    /**
     * Raw query as typed; empty means no filtering. It is lowercased only inside build(), so the
     * compass lore shows the original spelling.
     */
    private String searchQuery = "";
    /**
     * Zero-based page index; build() clamps it to the last existing page before it is used.
     */
    private int page = 0;

    public AmbientGroupListMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "ambient.gui.list.title"));
    }

    /**
     * Used when a search is submitted: a null query becomes empty and a negative page is raised to
     * 0.
     */
    public AmbientGroupListMenu(AldaRoPlugin plugin, Player player, String searchQuery, int page) {
        this(plugin, player);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);
        String q = searchQuery.toLowerCase(Locale.ROOT);

        List<AmbientGroup> list = new ArrayList<>();
        for (AmbientGroup g : plugin.getAmbientNpcManager().getAll()) {
            if (!q.isEmpty()) {
                // The haystack joins id and plain-text name with a space, e.g. id "guards" and
                // name "<red>Town Guard" give "guards town guard", so the query "town" matches
                // although the id does not contain it.
                String hay = (g.getId() + " " + TextUtil.stripMiniMessage(g.getDisplayName()))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(q)) continue;
            }
            list.add(g);
        }

        // The 28 slots are columns 1-7 of rows 1-4 in the 9-wide grid, leaving the border panes
        // and the top and bottom rows free for controls.
        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38,
                39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        // For example, 29 groups give ceil(29 / 28.0) = 2 pages; an empty list still counts as 1
        // page, so the clamp below yields 0 rather than -1.
        int totalPages = Math.max(1, (int) Math.ceil(list.size() / (double) perPage));
        // Needed because the list can shrink between builds, e.g. a narrower search, which would
        // otherwise leave start past the end and an empty page.
        page = Math.min(page, totalPages - 1);

        int start = page * perPage;
        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= list.size()) break;
            AmbientGroup g = list.get(idx);
            // Hostile groups get a sword, neutral ones a gold ingot, and any other hostility value
            // a player head.
            Material icon = g.getHostility() == HostilityMode.HOSTILE ? Material.IRON_SWORD
                    : g.getHostility() == HostilityMode.NEUTRAL ? Material.GOLD_INGOT : Material.PLAYER_HEAD;
            setButton(innerSlots[i], TextUtil.item(icon,
                    tr("ambient.gui.list.item-title", "id", g.getId()),
                    trList("ambient.gui.list.item-lore",
                            "name", g.getDisplayName(),
                            "type", g.getEntityType().name(),
                            "count", g.getSpawns().size(),
                            "hostility", trEnum(g.getHostility()),
                            "killable", g.isKillable() ? tr("ambient.gui.list.killable-yes", "hp", g.getMaxHealth()) : tr("common.no"))), e -> {
                // The inventory is closed before the brush is given so the player lands back in
                // the world holding it.
                if (e.isShiftClick() && e.isRightClick()) {
                    player.closeInventory();
                    plugin.getAmbientBrushManager().giveBrush(player, g);
                } else {
                    new AmbientGroupEditMenu(plugin, player, g).open();
                }
            });
        }

        setButton(4, TextUtil.item(Material.COMPASS,
                tr("ambient.gui.list.search-title"),
                trList("ambient.gui.list.search-lore", "query", searchQuery.isEmpty() ? tr("ambient.gui.common.all") : searchQuery)), e -> {
            // Right-click clears the search on this same instance and returns to page 0; any other
            // click opens the search dialog prefilled with the current query.
            if (e.isRightClick()) {
                searchQuery = "";
                page = 0;
                redraw();
            } else {
                plugin.getDialogInputService().promptText(player, tr("ambient.gui.list.search-dialog-title"),
                        tr("ambient.gui.list.search-dialog-hint"),
                        tr("ambient.gui.list.search-dialog-label"),
                        searchQuery,
                        val -> new AmbientGroupListMenu(plugin, player, val.trim(), 0).open(),
                        this::open);
            }
        });

        // The previous arrow appears only above page 0 and the next arrow only before the last
        // page, so paging clicks never push page out of range.
        if (page > 0) {
            setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> {
                page--;
                redraw();
            });
        }
        setButton(48, TextUtil.item(Material.ARROW, tr("ambient.gui.list.main-menu")),
                e -> new MainHubMenu(plugin, player).open());

        setButton(49, TextUtil.item(Material.EMERALD_BLOCK,
                tr("ambient.gui.list.create-title"),
                trList("ambient.gui.list.create-lore")), e -> plugin.getDialogInputService().promptText(player,
                        tr("ambient.gui.list.create-dialog-title"),
                        tr("ambient.gui.list.create-dialog-hint"),
                        tr("ambient.gui.list.create-dialog-label"),
                        "", id -> {
                    // The typed id is trimmed, must pass the id check and must not already exist;
                    // otherwise an error message is sent and this list reopens unchanged.
                    String clean = id.trim();
                    if (!TextUtil.isValidId(clean) || plugin.getAmbientNpcManager().exists(clean)) {
                        plugin.getMessages().send(player, "invalid-id");
                        open();
                        return;
                    }
                    // A new group is created and its edit menu opens at once.
                    AmbientGroup created = plugin.getAmbientNpcManager().create(clean);
                    new AmbientGroupEditMenu(plugin, player, created).open();
                }, this::open));

        if (page < totalPages - 1) {
            setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> {
                page++;
                redraw();
            });
        }
    }
}
