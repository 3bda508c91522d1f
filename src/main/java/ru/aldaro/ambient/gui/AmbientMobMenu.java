/*
 * Lets a player pick the entity type of an ambient group from all living, spawnable types,
 * filtered by a category and a name search, with a mannequin entry placed first. Choosing a type,
 * toggling baby or cycling the villager profession each saves the group and respawns it by id so
 * its live NPCs show the change, then redraws. Search text, category and page are instance state.
 * A submitted search opens a new instance that keeps the category, while cycling the category
 * resets the page.
 */
package ru.aldaro.ambient.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.npc.gui.NpcEntityTypeMenu;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class AmbientMobMenu extends BaseMenu {

    private final AmbientGroup group;
    /**
     * Raw query as typed; empty lists every type in the category.
     */
    private String searchQuery = "";
    /**
     * Category filter checked through NpcEntityTypeMenu.matchesCategory; defaults to ALL.
     */
    private NpcEntityTypeMenu.MobCategory category = NpcEntityTypeMenu.MobCategory.ALL;
    /**
     * Zero-based page index, clamped in build() after filtering.
     */
    private int page = 0;

    public AmbientMobMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "ambient.gui.mob.title", "id", group.getId()));
        this.group = group;
    }

    /**
     * Reopens with state after a search: a null query becomes empty, a null category becomes ALL
     * and a negative page becomes 0.
     */
    public AmbientMobMenu(AldaRoPlugin plugin, Player player, AmbientGroup group,
                          String searchQuery, NpcEntityTypeMenu.MobCategory category, int page) {
        this(plugin, player, group);
        this.searchQuery = searchQuery == null ? "" : searchQuery;
        this.category = category == null ? NpcEntityTypeMenu.MobCategory.ALL : category;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);
        String q = searchQuery.toLowerCase(Locale.ROOT);

        // The translated mannequin name is lowercased so a search can match it as well as the
        // fixed English words.
        String mannequinLabel = tr("ambient.gui.mob.mannequin-name").toLowerCase(Locale.ROOT);
        List<EntityType> mobs = new ArrayList<>();
        // The query is tested as a substring of the fixed text "mannequin player", so "man" or
        // "play" match while "player mannequin" does not.
        if (NpcEntityTypeMenu.matchesCategory(category, EntityType.MANNEQUIN) && (q.isEmpty()
                || "mannequin player".contains(q) || mannequinLabel.contains(q))) {
            mobs.add(EntityType.MANNEQUIN);
        }
        for (EntityType type : EntityType.values()) {
            // Only living, spawnable types are offered; player and mannequin are dropped here, the
            // mannequin because it was already added first.
            if (!type.isAlive() || !type.isSpawnable()) continue;
            if (type == EntityType.PLAYER || type == EntityType.MANNEQUIN) continue;
            if (!NpcEntityTypeMenu.matchesCategory(category, type)) continue;
            // The search runs on the lowercased enum name, e.g. "zomb" keeps ZOMBIE and
            // ZOMBIE_VILLAGER.
            if (q.isEmpty() || type.name().toLowerCase(Locale.ROOT).contains(q)) mobs.add(type);
        }

        int[] inner = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38,
                39, 40, 41, 42, 43};
        int perPage = inner.length;
        int totalPages = Math.max(1, (int) Math.ceil(mobs.size() / (double) perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < inner.length; i++) {
            int idx = start + i;
            if (idx >= mobs.size()) break;
            EntityType type = mobs.get(idx);
            // The group's current type gets a bold green checkmark title and the selected status
            // line.
            boolean selected = group.getEntityType() == type;
            Material icon = type == EntityType.MANNEQUIN ? Material.PLAYER_HEAD
                    : NpcEntityTypeMenu.iconFor(type);
            String title = type == EntityType.MANNEQUIN ? tr("ambient.gui.mob.mannequin-name") : type.name();
            setButton(inner[i], TextUtil.item(icon,
                    (selected ? "<green><bold>\u2714 " : "<yellow>") + title,
                    trList("ambient.gui.mob.item-lore",
                            "type", type.name(),
                            "status", selected
                                    ? tr("ambient.gui.mob.selected")
                                    : tr("ambient.gui.mob.click-apply"))), e -> {
                // Save first and then respawn, so the respawned NPCs read the new type.
                group.setEntityType(type);
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                redraw();
            });
        }

        setButton(2, TextUtil.item(Material.COMPASS,
                tr("ambient.gui.mob.search-title"),
                trList("ambient.gui.mob.search-lore", "query", searchQuery.isEmpty() ? tr("ambient.gui.common.all") : searchQuery)), e -> {
            if (e.isRightClick()) {
                searchQuery = "";
                page = 0;
                redraw();
            } else {
                plugin.getDialogInputService().promptText(player, tr("ambient.gui.mob.search-dialog-title"),
                        tr("ambient.gui.mob.search-dialog-hint"),
                        tr("ambient.gui.mob.search-dialog-label"),
                        searchQuery,
                        val -> new AmbientMobMenu(plugin, player, group, val.trim(), category, 0).open(),
                        this::open);
            }
        });

        setButton(4, TextUtil.item(Material.HOPPER,
                tr("ambient.gui.mob.category-title", "category", tr("ambient.gui.mob.category." + category.name())),
                trList("ambient.gui.mob.category-lore")), e -> {
            // Cycling changes the list, so the page returns to 0.
            category = category.next();
            page = 0;
            redraw();
        });

        setButton(6, TextUtil.item(group.isBaby() ? Material.EGG : Material.TURTLE_EGG,
                tr("ambient.gui.mob.baby-title", "value", group.isBaby() ? tr("common.yes") : tr("common.no")),
                trList("ambient.gui.mob.baby-lore")), e -> {
            // Baby is flipped, saved and applied by respawning the group.
            group.setBaby(!group.isBaby());
            plugin.getAmbientNpcManager().save(group);
            plugin.getAmbientNpcManager().respawnGroup(group.getId());
            redraw();
        });

        setButton(8, TextUtil.item(Material.EMERALD,
                tr("ambient.gui.mob.profession-title", "profession", group.getVillagerProfession()),
                trList("ambient.gui.mob.profession-lore")), e -> {
            // The profession names are rebuilt from the registry on each click as uppercased key
            // names.
            List<String> profs = new ArrayList<>();
            for (Villager.Profession p : Registry.VILLAGER_PROFESSION) {
                profs.add(p.getKey().getKey().toUpperCase(Locale.ROOT));
            }
            // With no professions nothing changes, but the menu still redraws.
            if (!profs.isEmpty()) {
                // indexOf gives -1 for a profession not in the list, so (-1 + 1) % n picks the
                // first; with n = 15, index 14 wraps to 0.
                int idx = profs.indexOf(group.getVillagerProfession().toUpperCase(Locale.ROOT));
                group.setVillagerProfession(profs.get((idx + 1) % profs.size()));
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
            }
            redraw();
        });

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
        setButton(49, TextUtil.item(Material.BARRIER, tr("ambient.gui.common.back-to-group")),
                e -> new AmbientGroupEditMenu(plugin, player, group).open());
    }
}
