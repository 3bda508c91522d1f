/*
 * Builds a six-row chest menu listing triggers, filtered by a case-insensitive search over ID and
 * tag-stripped display name, 28 per page in the inner slots. Each entry opens the editor on left
 * click, teleports on right click and toggles that trigger's own visualizer on shift+right click.
 * The top row holds the search and all-zones visualizer buttons, the bottom row holds create,
 * paging and back. Only searchQuery and page are state: clearing the search or paging changes them
 * in place and calls redraw(), while a submitted search opens a new menu at page 0.
 */
package ru.aldaro.trigger.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.hub.MainHubMenu;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/**
 * Меню списка триггеров.
 *
 * <p>Поддерживает:
 * <ul>
 *   <li>поиск по ID/названию;</li>
 *   <li>быстрое создание нового триггера в точке игрока;</li>
 *   <li>быстрый вход в редактор;</li>
 *   <li>тумблер визуализатора для всех зон;</li>
 *   <li>телепорт на позицию триггера (ПКМ).</li>
 * </ul>
 * </p>
 */
public final class TriggerListMenu extends BaseMenu {

    /**
     * Never null; empty means every trigger is listed.
     */
    private String searchQuery;
    /**
     * Zero-based page index, clamped against the real page count inside build().
     */
    private int page;

    public TriggerListMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "trigger.menu.list-title"));
        this.searchQuery = "";
    }

    /**
     * Used to reopen the list with a query: a null query becomes empty and a negative page becomes
     * 0, while a page past the end is clamped later in build() once the filtered count is known.
     */
    public TriggerListMenu(AldaRoPlugin plugin, Player player, String searchQuery, int page) {
        this(plugin, player);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.LIGHT_BLUE_STAINED_GLASS_PANE);

        // Locale.ROOT keeps case folding independent of the server's default locale, for example
        // the Turkish dotless i.
        String q = searchQuery.toLowerCase(Locale.ROOT);
        List<TriggerData> filtered = new ArrayList<>();
        for (TriggerData td : plugin.getTriggerManager().getAll()) {
            // A trigger is kept when the query is empty, or when its ID or its display name with
            // MiniMessage tags stripped contains the query, so tag text such as colour names never
            // matches.
            if (!q.isEmpty()
                    && !td.getId().toLowerCase(Locale.ROOT).contains(q)
                    && !TextUtil.stripMiniMessage(td.getDisplayName()).toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            filtered.add(td);
        }

        // Rows 1 to 4, columns 1 to 7: 28 slots inside the pane border, leaving slots 3, 5, 45,
        // 48, 49 and 53 for controls.
        int[] innerSlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        int perPage = innerSlots.length;
        // For example, 29 matches give ceil(29 / 28) = 2 pages; zero matches still give 1 page, so
        // the clamp below yields page 0 rather than -1.
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / perPage));
        // A stored page can be past the end after the search narrows or triggers are deleted, so
        // it is pulled back to the last page.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            // The last page may be partly filled, so the loop stops at the end of the filtered
            // list and leaves the remaining slots empty.
            if (idx >= filtered.size()) break;
            TriggerData td = filtered.get(idx);

            String status = td.isEnabled() ? tr("common.enabled") : tr("common.disabled");
            String shape = trEnum(td.getShape());
            String coords = td.formatCoords(trEnum(TriggerShape.FIRST_JOIN));
            // Empty cutscene and dialogue IDs are shown as the localized "none" text.
            String cutscene = td.getCutsceneId().isEmpty() ? tr("common.none") : td.getCutsceneId();
            String dialogue = td.getDialogueId().isEmpty() ? tr("common.none") : td.getDialogueId();

            // Enabled triggers show as a redstone torch and disabled ones as a lever, matching the
            // status line in the lore.
            setButton(innerSlots[i], TextUtil.item(
                            td.isEnabled() ? Material.REDSTONE_TORCH : Material.LEVER,
                            "<yellow><bold>" + td.getDisplayName() + "</bold></yellow>",
                            trList("trigger.menu.list-item-lore",
                                    "id", td.getId(),
                                    "status", status,
                                    "shape", shape,
                                    "coords", coords,
                                    "cutscene", cutscene,
                                    "dialogue", dialogue)),
                    e -> {
                        // Shift+right is tested first because a shift-right click also satisfies
                        // isRightClick(); checked later, it would fall into the teleport branch.
                        if (e.isShiftClick() && e.isRightClick()) {
                            plugin.getTriggerVisualizer().toggle(player, td.getId());
                        } else if (e.isRightClick()) {
                            // When the trigger has no teleport location, the right click does
                            // nothing.
                            org.bukkit.Location tp = td.getTeleportLocation();
                            if (tp != null) {
                                player.closeInventory();
                                player.teleport(tp);
                                plugin.getMessages().send(player, "command.trigger.teleported", "id", td.getId());
                            }
                        } else {
                            // Every other click, including left and shift-left, opens the editor
                            // for this trigger.
                            new TriggerEditMenu(plugin, player, td).open();
                        }
                    });
        }

        setButton(3, TextUtil.item(Material.COMPASS, tr("trigger.menu.search-title"),
                        trList("trigger.menu.search-lore", "query", searchQuery.isEmpty() ? tr("trigger.menu.search-all") : searchQuery)),
                e -> {
                    // Right click clears the search in place and returns to the first page.
                    if (e.isRightClick()) {
                        searchQuery = "";
                        page = 0;
                        redraw();
                    } else {
                        // Left click prompts for text prefilled with the current query. Submitting
                        // opens a new list with the trimmed query on page 0, and cancelling
                        // reopens this menu with its query and page unchanged.
                        plugin.getDialogInputService().promptText(
                                player,
                                tr("trigger.dialog.search-title"),
                                tr("trigger.dialog.search-hint"),
                                tr("trigger.dialog.search-label"),
                                searchQuery,
                                val -> new TriggerListMenu(plugin, player, val.trim(), 0).open(),
                                this::open
                        );
                    }
                });

        // Read once per build, so the title shows the state at the last build; the click below
        // toggles with a null ID for all zones and redraws to refresh it.
        boolean visAll = plugin.getTriggerVisualizer().isActive(player.getUniqueId());
        setButton(5, TextUtil.item(Material.BLAZE_POWDER,
                        tr("trigger.menu.vis-all-title", "status", visAll ? tr("common.enabled") : tr("common.disabled")),
                        trList("trigger.menu.vis-all-lore")),
                e -> {
                    plugin.getTriggerVisualizer().toggle(player, null);
                    redraw();
                });

        setButton(48, TextUtil.item(Material.EMERALD,
                        tr("trigger.menu.create-title"),
                        trList("trigger.menu.create-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("trigger.dialog.create-title"),
                        tr("trigger.dialog.create-hint"),
                        tr("trigger.dialog.create-label"),
                        "",
                        id -> {
                            // The ID is trimmed before validation. An invalid or already used ID
                            // sends a message and reopens this list instead of the editor, so no
                            // trigger is created.
                            String clean = id.trim();
                            if (!TextUtil.isValidId(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                                return;
                            }
                            if (plugin.getTriggerManager().exists(clean)) {
                                plugin.getMessages().send(player, "trigger.already-exists", "id", clean);
                                open();
                                return;
                            }
                            // The new trigger is centred on the player's current position and goes
                            // straight into the editor.
                            org.bukkit.Location loc = player.getLocation();
                            TriggerData created = plugin.getTriggerManager().create(
                                    clean,
                                    loc.getWorld().getName(),
                                    loc.getX(),
                                    loc.getY(),
                                    loc.getZ()
                            );
                            new TriggerEditMenu(plugin, player, created).open();
                        },
                        this::open));

        // Previous appears only from page 1 onward and next only while later pages exist; both
        // change page in place and redraw, so clamping in build() still applies.
        if (page > 0) {
            setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> { page--; redraw(); });
        }
        if (page < totalPages - 1) {
            setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> { page++; redraw(); });
        }

        setButton(49, TextUtil.item(Material.BARRIER, tr("trigger.menu.back-hub")),
                e -> new MainHubMenu(plugin, player).open());
    }
}
