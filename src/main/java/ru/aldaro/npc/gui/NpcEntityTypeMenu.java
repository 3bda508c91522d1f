/*
 * Lets a player choose which entity type an NPC spawns as, from a paged grid narrowed by a text
 * query and a category. build() collects the mannequin entry first, then every living, spawnable
 * type other than player and mannequin that passes both filters, and lays one page of that list
 * onto 28 inner slots. The query, category and page are held in fields. Category cycling and the
 * page arrows change those fields and redraw, while a submitted search opens a fresh instance at
 * page 0. Choosing a type, toggling baby or cycling the villager profession each saves and
 * respawns the NPC before redrawing.
 */
package ru.aldaro.npc.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class NpcEntityTypeMenu extends BaseMenu {
    private final NpcData npc;
    /**
     * An empty query means no text filtering, and the query is compared case-insensitively in
     * build.
     */
    private String searchQuery = "";
    private MobCategory category = MobCategory.ALL;
    /**
     * Not bounded above here; build clamps it to the last page of the current filtered list.
     */
    private int page = 0;

    /**
     * next() drives the category button and wraps around, e.g. BOSSES has ordinal 5, (5 + 1) % 6 =
     * 0, so it is followed by ALL.
     */
    public enum MobCategory {
        ALL("All living mobs"), PLAYER("Player (Mannequin)"),
        PEACEFUL("Passive & Villagers"), NEUTRAL("Neutral"),
        HOSTILE("Hostile"), BOSSES("Bosses & Rare");
        final String label;
        MobCategory(String label) { this.label = label; }
        public String getLabel() { return label; }
        public MobCategory next() { var all = values(); return all[(ordinal() + 1) % all.length]; }
    }

    public NpcEntityTypeMenu(AldaRoPlugin plugin, Player player, NpcData npc) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "npc.entity-type.title", "id", npc.getId()));
        this.npc = npc;
    }

    /**
     * Restores browsing state when a search dialog reopens the menu: a null query becomes "", a
     * null category becomes ALL, and a negative page becomes 0.
     */
    public NpcEntityTypeMenu(AldaRoPlugin plugin, Player player, NpcData npc, String searchQuery, MobCategory category, int page) {
        this(plugin, player, npc);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.category = category == null ? MobCategory.ALL : category;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);
        // Lowercasing with Locale.ROOT keeps the comparison independent of the server's default
        // locale.
        String q = searchQuery.toLowerCase(Locale.ROOT);

        // Build filtered type list
        List<EntityType> mobs = new ArrayList<>();

        // The mannequin is handled before the loop so it always sorts first and can also match on
        // its translated name or the words "mannequin" and "player", e.g. the query "play" finds
        // it.
        String mannequinName = tr("npc.entity-type.mannequin-name");
        String mannequinSearchText = ("mannequin player " + mannequinName).toLowerCase(Locale.ROOT);
        if (matchesCategory(category, EntityType.MANNEQUIN) && (q.isEmpty() || mannequinSearchText.contains(q))) {
            mobs.add(EntityType.MANNEQUIN);
        }

        for (EntityType type : EntityType.values()) {
            // PLAYER cannot be spawned as an NPC body, and MANNEQUIN is skipped because it was
            // already added above. Other types match only on their enum name, so "zom" matches
            // ZOMBIE and ZOMBIFIED_PIGLIN.
            if (!type.isAlive() || !type.isSpawnable() || type == EntityType.PLAYER || type == EntityType.MANNEQUIN) continue;
            if (!matchesCategory(category, type)) continue;
            if (!q.isEmpty() && !type.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            mobs.add(type);
        }

        // These are columns 1–7 of rows 1–4 in the six-row menu, which keeps the bordered frame
        // and the control rows free.
        int[] innerSlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int perPage = innerSlots.length;
        // At least one page exists even for an empty list. For example, 30 matches give ceil(30 /
        // 28) = 2 pages, and page 1 shows indices 28 and 29.
        int totalPages = Math.max(1, (int) Math.ceil((double) mobs.size() / perPage));
        // If a narrower filter shrinks the list, a page that no longer exists snaps back to the
        // last valid one.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= mobs.size()) break;
            EntityType type = mobs.get(idx);

            boolean selected = npc.getEntityType() == type;
            // The mannequin gets a player head and its translated name instead of the spawn-egg
            // lookup and raw enum name used for other types.
            Material icon = type == EntityType.MANNEQUIN ? Material.PLAYER_HEAD : iconFor(type);
            String title = type == EntityType.MANNEQUIN ? mannequinName : type.name();
            setButton(innerSlots[i],
                    TextUtil.item(icon,
                            (selected ? "<green><bold>✔ " : "<yellow>") + title,
                            trList("npc.entity-type.mob-lore", "type", type.name(), "status", selected ? tr("npc.entity-type.selected") : tr("npc.entity-type.click-select"))),
                    e -> {
                        // Saving and respawning makes the live entity take the new type, and the
                        // redraw moves the check mark to the clicked entry.
                        npc.setEntityType(type);
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().respawn(npc);
                        redraw();
                    });
        }

        // Controls row
        // Slot 2: Search
        setButton(2, TextUtil.item(Material.COMPASS,
                        tr("npc.entity-type.search.title"),
                        trList("npc.entity-type.search.lore", "query", searchQuery.isEmpty() ? tr("npc.entity-type.search-all") : searchQuery)),
                e -> {
                    // Right-click clears the query and returns to page 0. Left-click opens a text
                    // dialog: submitting builds a new menu with the trimmed text, the current
                    // category and page 0, and cancelling reopens this instance with its state
                    // unchanged.
                    if (e.isRightClick()) {
                        searchQuery = "";
                        page = 0;
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("npc.entity-type.search.dialog-title"),
                                tr("npc.entity-type.search.dialog-hint"),
                                tr("npc.entity-type.search.dialog-label"),
                                searchQuery,
                                val -> new NpcEntityTypeMenu(plugin, player, npc, val.trim(), category, 0).open(),
                                this::open);
                    }
                });

        // Slot 4: Category
        setButton(4, TextUtil.item(Material.HOPPER,
                        tr("npc.entity-type.category-btn.title", "category", tr("npc.entity-type.category." + category.name())),
                        trList("npc.entity-type.category-btn.lore")),
                e -> { category = category.next(); page = 0; redraw(); });

        // Slot 6: Baby
        setButton(6, TextUtil.item(npc.isBaby() ? Material.EGG : Material.TURTLE_EGG,
                        tr("npc.entity-type.baby.title", "state", npc.isBaby() ? tr("common.yes") : tr("common.no")),
                        trList("npc.entity-type.baby.lore")),
                e -> {
                    // The baby flag is flipped whatever the current type is, and the NPC is saved
                    // and respawned so the change is visible.
                    npc.setBaby(!npc.isBaby());
                    plugin.getNpcManager().save(npc);
                    plugin.getNpcManager().respawn(npc);
                    redraw();
                });

        // Slot 8: Villager profession
        setButton(8, TextUtil.item(Material.EMERALD,
                        tr("npc.entity-type.profession.title", "profession", npc.getVillagerProfession()),
                        trList("npc.entity-type.profession.lore")),
                e -> {
                    // The profession list is rebuilt from the registry on every click, as
                    // uppercase key names, so it can be compared with the stored profession
                    // string.
                    List<String> profs = new ArrayList<>();
                    for (Villager.Profession prof : Registry.VILLAGER_PROFESSION) profs.add(prof.getKey().getKey().toUpperCase(Locale.ROOT));
                    if (!profs.isEmpty()) {
                        // If the stored profession is not in the list, indexOf gives -1 and (−1 +
                        // 1) % n selects the first entry. The last entry wraps to index 0 in the
                        // same way.
                        int idx = profs.indexOf(npc.getVillagerProfession().toUpperCase(Locale.ROOT));
                        npc.setVillagerProfession(profs.get((idx + 1) % profs.size()));
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().respawn(npc);
                    }
                    // The redraw also runs when the registry is empty and nothing changed.
                    redraw();
                });

        // Pagination
        if (page > 0) setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> { page--; redraw(); });
        // Each arrow is placed only when a neighbouring page exists. Clicks shift the page field,
        // and the next build re-clamps it.
        if (page < totalPages - 1) setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> { page++; redraw(); });

        // Leaves without saving anything extra, because every change above was already saved when
        // it was made.
        setButton(49, TextUtil.item(Material.BARRIER, tr("npc.back-to-npc")), e -> new NpcEditMenu(plugin, player, npc).open());
    }

    /**
     * ALL accepts everything, and PLAYER accepts only the mannequin. The other categories are
     * fixed lists rebuilt on each call, so a type that is in none of them appears only under ALL.
     */
    public static boolean matchesCategory(MobCategory cat, EntityType type) {
        return switch (cat) {
            case ALL     -> true;
            case PLAYER  -> type == EntityType.MANNEQUIN;
            case PEACEFUL -> List.of(EntityType.VILLAGER, EntityType.WANDERING_TRADER, EntityType.ALLAY, EntityType.CAT, EntityType.COW, EntityType.SHEEP, EntityType.PIG, EntityType.CHICKEN, EntityType.HORSE, EntityType.DONKEY, EntityType.RABBIT, EntityType.FOX, EntityType.SNIFFER, EntityType.CAMEL, EntityType.AXOLOTL, EntityType.ARMADILLO, EntityType.HAPPY_GHAST, EntityType.COPPER_GOLEM).contains(type);
            case NEUTRAL -> List.of(EntityType.IRON_GOLEM, EntityType.SNOW_GOLEM, EntityType.WOLF, EntityType.BEE, EntityType.DOLPHIN, EntityType.LLAMA, EntityType.PANDA, EntityType.POLAR_BEAR, EntityType.ENDERMAN, EntityType.PIGLIN, EntityType.ZOMBIFIED_PIGLIN, EntityType.GOAT).contains(type);
            case HOSTILE -> List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.WITCH, EntityType.PILLAGER, EntityType.VINDICATOR, EntityType.EVOKER, EntityType.BLAZE, EntityType.WITHER_SKELETON, EntityType.DROWNED, EntityType.HUSK, EntityType.STRAY, EntityType.BREEZE, EntityType.BOGGED, EntityType.GUARDIAN).contains(type);
            case BOSSES  -> List.of(EntityType.WARDEN, EntityType.WITHER, EntityType.ENDER_DRAGON, EntityType.ELDER_GUARDIAN, EntityType.RAVAGER, EntityType.CREAKING).contains(type);
        };
    }

    /**
     * Derives the icon from the naming convention, e.g. COW → COW_SPAWN_EGG. If no material has
     * that name, matchMaterial returns null and a zombie head is used.
     */
    public static Material iconFor(EntityType type) {
        Material egg = Material.matchMaterial(type.name() + "_SPAWN_EGG");
        return egg != null ? egg : Material.ZOMBIE_HEAD;
    }
}
