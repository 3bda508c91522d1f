/*
 * Shows a six-row, paged browser of every NPC known to the NPC manager. NPCs are narrowed by a
 * cycling filter mode and by a case-insensitive search over id, plain display name and tags. The
 * search text, filter and page live in fields. Filter and paging changes redraw in place, while a
 * new search opens a fresh instance through the full constructor. Each NPC head opens the editor,
 * teleports the player to the NPC, or moves the NPC to the player. The menu can also create a new
 * NPC or return to the hub.
 */
package ru.aldaro.npc.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.hub.MainHubMenu;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcMovementMode;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class NpcBrowserMenu extends BaseMenu {

    /**
     * The filter button text comes from the message key "npc.browser.filter." plus the constant's
     * name(). Renaming or adding a constant therefore needs a matching message key.
     */
    public enum FilterMode {
        ALL("All NPCs"),
        THIS_WORLD("Current world"),
        NEARBY("Nearby (< 30 blocks)"),
        WITH_DIALOGUE("With dialogue"),
        WITH_QUEST("With quest"),
        WITH_CUTSCENE("With cutscene"),
        MOVING("Walking");

        private final String label;

        FilterMode(String label) { this.label = label; }
        public String getLabel() { return label; }

        /**
         * Wraps around to the start. For example, MOVING has ordinal 6, so (6 + 1) % 7 = 0 gives
         * ALL.
         */
        public FilterMode next() {
            FilterMode[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Search, filter and page survive redraw but not a new NpcBrowserMenu. Going back from the
     * editor opens a fresh instance, which resets all three.
     */
    private String searchQuery = "";
    private FilterMode filterMode = FilterMode.ALL;
    private int page = 0;

    public NpcBrowserMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "npc.browser.title"));
    }

    /**
     * A null query or filter falls back to the defaults, and a negative page becomes 0. A page
     * that is too large can only be clamped later in build, once the result count is known.
     */
    public NpcBrowserMenu(AldaRoPlugin plugin, Player player, String searchQuery, FilterMode filterMode, int page) {
        this(plugin, player);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.filterMode = filterMode == null ? FilterMode.ALL : filterMode;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.CYAN_STAINED_GLASS_PANE);
        // The query is lower-cased once with the ROOT locale, so matching does not depend on the
        // server locale. matchesSearch expects a query that is already lower-cased.
        String query = searchQuery.toLowerCase(Locale.ROOT);
        List<NpcData> filtered = new ArrayList<>();
        for (NpcData npc : plugin.getNpcManager().getAll()) {
            if (!matchesFilter(npc)) continue;
            if (!query.isEmpty() && !matchesSearch(npc, query)) continue;
            filtered.add(npc);
        }

        // These 28 slots are columns 1 to 7 of rows 1 to 4, which is everything inside the glass
        // border.
        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        // For example, 29 matching NPCs give ceil(29 / 28) = 2 pages. Zero matches still give one
        // page, so page 0 stays valid and renders empty.
        int totalPages = Math.max(1, (int) Math.ceil((double) filtered.size() / perPage));
        // The page shrinks if the list got shorter, for example after an NPC was deleted. With 2
        // pages, a requested page 5 becomes page 1.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            // Stops early when the last page is only partly filled. For example, page 1 of 29 NPCs
            // starts at index 28 and shows one head.
            if (idx >= filtered.size()) break;
            NpcData npc = filtered.get(idx);
            String none = tr("common.none");
            ItemStack head = TextUtil.item(Material.PLAYER_HEAD,
                    tr("npc.browser.npc-item.name", "name", npc.getDisplayName()),
                    trList("npc.browser.npc-item.lore",
                            "id", npc.getId(),
                            "location", LocationCodec.formatShort(npc.getLocation(), tr("common.not-set")),
                            "skin_source", trEnum(npc.getSkin().getSource()),
                            "skin_value", npc.getSkin().getValue(),
                            "movement", trEnum(npc.getMovementMode()),
                            "dialogue", npc.getClickBinding().getDialogueId().isEmpty() ? none : npc.getClickBinding().getDialogueId(),
                            "quest", npc.getClickBinding().getQuestId().isEmpty() ? none : npc.getClickBinding().getQuestId(),
                            "tags", npc.getTags().isEmpty() ? none : String.join(", ", npc.getTags())));
            // Only a NICK skin with a value sets the skull owner. Every other skin source keeps
            // the plain player head.
            if (npc.getSkin().getSource() == SkinSource.NICK && !npc.getSkin().getValue().isEmpty()) {
                head.editMeta(SkullMeta.class, meta -> meta.setOwner(npc.getSkin().getValue()));
            }
            setButton(innerSlots[i], head, e -> {
                // Shift-right is tested before plain right, because a shift-right click also
                // counts as a right click. The NPC is moved to a copy of the player's location,
                // then saved and respawned.
                if (e.isShiftClick() && e.isRightClick()) {
                    npc.setLocation(player.getLocation().clone());
                    plugin.getNpcManager().save(npc);
                    plugin.getNpcManager().respawn(npc);
                    plugin.getMessages().send(player, "npc.moved-here", Map.of("id", npc.getId()));
                    redraw();
                } else if (e.isRightClick()) {
                    // Teleports only when the NPC has a stored location. The target comes from the
                    // manager's current location for that id rather than from the stored location.
                    if (npc.getLocation() != null) {
                        player.closeInventory();
                        player.teleport(plugin.getNpcManager().getCurrentLocation(npc.getId()));
                        plugin.getMessages().send(player, "npc.teleported", Map.of("id", npc.getId()));
                    }
                } else {
                    new NpcEditMenu(plugin, player, npc).open();
                }
            });
        }

        setButton(3, TextUtil.item(Material.COMPASS, tr("npc.browser.search.title"),
                trList("npc.browser.search.lore",
                        "query", searchQuery.isEmpty() ? tr("common.not-set") : searchQuery)),
                e -> {
                    // A right click clears the search and returns to the first page, since the old
                    // page may be past the end of the larger result.
                    if (e.isRightClick()) {
                        searchQuery = "";
                        page = 0;
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(
                                player,
                                tr("npc.browser.search.dialog-title"),
                                tr("npc.browser.search.dialog-hint"),
                                tr("npc.browser.search.dialog-label"),
                                searchQuery,
                                val -> new NpcBrowserMenu(plugin, player, val.trim(), filterMode, 0).open(),
                                this::open);
                    }
                });

        setButton(5, TextUtil.item(Material.HOPPER, tr("npc.browser.filter-btn.title", "filter", tr("npc.browser.filter." + filterMode.name())),
                        trList("npc.browser.filter-btn.lore", "count", filtered.size())),
                e -> {
                    // A right click resets the filter to ALL and a left click cycles to the next
                    // mode. Either way the page resets, because the result count changes.
                    filterMode = e.isRightClick() ? FilterMode.ALL : filterMode.next();
                    page = 0;
                    redraw();
                });

        setButton(48, TextUtil.item(Material.EMERALD, tr("npc.browser.create.title"),
                        trList("npc.browser.create.lore")),
                e -> plugin.getDialogInputService().promptText(
                        player,
                        tr("npc.browser.create.dialog-title"),
                        tr("npc.browser.create.dialog-hint"),
                        tr("npc.browser.create.dialog-label"),
                        "",
                        id -> {
                            // The new id must pass validation and must not already exist. On
                            // either failure the player gets a message and this menu reopens. On
                            // success the NPC is created at a copy of the player's location, with
                            // the id wrapped in gold MiniMessage tags as its display name, and the
                            // editor opens on it.
                            String clean = id.trim();
                            if (!TextUtil.isValidId(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                                return;
                            }
                            if (plugin.getNpcManager().exists(clean)) {
                                plugin.getMessages().send(player, "npc.already-exists", Map.of("id", clean));
                                open();
                                return;
                            }
                            NpcData created = plugin.getNpcManager().create(clean, player.getLocation().clone(),
                                    "<gold>" + clean + "</gold>");
                            plugin.getMessages().send(player, "npc.created", Map.of("id", clean));
                            new NpcEditMenu(plugin, player, created).open();
                        },
                        this::open));

        // The previous and next arrows sit in the bottom corners, slots 45 and 53, and appear only
        // when there is a page in that direction.
        if (page > 0) setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> {
            page--;
            redraw();
        });
        if (page < totalPages - 1) setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> {
            page++;
            redraw();
        });
        setButton(49, TextUtil.item(Material.BARRIER, tr("npc.browser.back-hub")),
                e -> new MainHubMenu(plugin, player).open());
    }

    private boolean matchesFilter(NpcData npc) {
        return switch (filterMode) {
            case ALL -> true;
            // Filters that depend on position exclude NPCs that have no location.
            case THIS_WORLD -> npc.getLocation() != null && player.getWorld().equals(npc.getLocation().getWorld());
            case NEARBY -> npc.getLocation() != null
                    && player.getWorld().equals(npc.getLocation().getWorld())
                    && npc.getLocation().distanceSquared(player.getLocation()) <= 30 * 30;
            case WITH_DIALOGUE -> !npc.getClickBinding().getDialogueId().isEmpty();
            case WITH_QUEST -> !npc.getClickBinding().getQuestId().isEmpty();
            case WITH_CUTSCENE -> !npc.getClickBinding().getCutsceneId().isEmpty();
            // Any movement mode other than STATIC counts as walking.
            case MOVING -> npc.getMovementMode() != NpcMovementMode.STATIC;
        };
    }

    /**
     * Matches a substring of the id, of the display name with MiniMessage tags stripped, or of any
     * tag. For example, the query "guard" matches the id "town_guard" or the tag "Guards".
     */
    private static boolean matchesSearch(NpcData npc, String query) {
        if (npc.getId().toLowerCase(Locale.ROOT).contains(query)) return true;
        if (TextUtil.stripMiniMessage(npc.getDisplayName()).toLowerCase(Locale.ROOT).contains(query)) return true;
        for (String tag : npc.getTags()) {
            if (tag.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }
}
