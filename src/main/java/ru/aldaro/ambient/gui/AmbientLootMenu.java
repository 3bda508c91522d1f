/*
 * Edits the loot table and XP drop of one ambient group. Each entry is shown as a clone of its
 * stored item with lore added for its chance and the click actions. Items can be added in two
 * ways: clicking a stack in the player's own inventory, or naming a material in a text dialog.
 * Both paths meet in promptAddWithChance, which asks for a chance. Every change mutates the group
 * directly, saves it through the manager and reopens this menu, and pagination works as in the
 * other list menus.
 */
package ru.aldaro.ambient.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.LootEntry;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/**
 * Loot table editor for ambient NPC groups.
 */
public final class AmbientLootMenu extends BaseMenu {

    private final AmbientGroup group;
    /**
     * Zero-based page index, clamped in build().
     */
    private int page = 0;

    public AmbientLootMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "ambient.gui.loot.title", "id", group.getId()));
        this.group = group;
    }

    @Override
    public boolean allowBottomInventoryClick() {
        return true;
    }

    @Override
    public void handleClick(InventoryClickEvent event) {
        // Clicks outside any inventory window are ignored.
        if (event.getClickedInventory() == null) return;
        // A click in the player's inventory is cancelled so the stack stays where it is, and a
        // clone, amount included, is offered as a new entry; empty slots and air do nothing.
        if (!event.getClickedInventory().equals(getInventory())) {
            event.setCancelled(true);
            ItemStack clicked = event.getCurrentItem();
            if (clicked != null && !clicked.getType().isAir()) {
                promptAddWithChance(clicked.clone());
            }
            return;
        }
        // Clicks in this menu's own inventory go to the normal button dispatch.
        super.handleClick(event);
    }

    @Override
    protected void build() {
        fillBorder(Material.ORANGE_STAINED_GLASS_PANE);
        // The group's own list is used, so the remove and add calls below change the table itself
        // before it is saved.
        List<LootEntry> entries = group.getLootTable();

        int[] inner = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38,
                39, 40, 41, 42, 43};
        int perPage = inner.length;
        int totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < inner.length; i++) {
            int idx = start + i;
            if (idx >= entries.size()) break;
            LootEntry entry = entries.get(idx);
            // An entry without an item is skipped but still uses its index, so that slot stays
            // blank on the page.
            if (entry.getItem() == null) continue;

            // The clone keeps the added preview lore off the stored loot item.
            ItemStack preview = entry.getItem().clone();
            ItemMeta meta = preview.getItemMeta();
            if (meta != null) {
                // Existing lore is copied into a mutable list, and a missing lore starts from
                // empty.
                List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
                lore.add(TextUtil.parse("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
                lore.add(TextUtil.parse(tr("ambient.gui.loot.chance-line",
                        "chance", String.format(Locale.ROOT, "%.1f%%", entry.getChancePercent()))));
                lore.add(TextUtil.parse(tr("ambient.gui.loot.edit-chance")));
                lore.add(TextUtil.parse(tr("ambient.gui.loot.remove")));
                meta.lore(lore);
                preview.setItemMeta(meta);
            }

            setButton(inner[i], preview, e -> {
                if (e.isRightClick()) {
                    // The table shrinks by one, and the page clamp on the next build handles a
                    // page that became empty.
                    group.getLootTable().remove(idx);
                    plugin.getAmbientNpcManager().save(group);
                    redraw();
                } else {
                    // Left-click asks for a new chance between 0.1 and 100, starting from the
                    // current value, and writes it into the same entry object.
                    plugin.getDialogInputService().promptDouble(player,
                            tr("ambient.gui.loot.chance-dialog-title"),
                            tr("ambient.gui.loot.chance-dialog-hint"),
                            entry.getChancePercent(), 0.1, 100.0,
                            val -> {
                                entry.setChancePercent(val);
                                plugin.getAmbientNpcManager().save(group);
                                open();
                            }, this::open);
                }
            });
        }

        // The XP dialog accepts whole numbers from 0 to 10000; cancelling reopens the menu without
        // a change.
        setButton(4, TextUtil.item(Material.EXPERIENCE_BOTTLE,
                tr("ambient.gui.loot.xp-title", "xp", group.getDropXp()),
                trList("ambient.gui.loot.xp-lore")), e -> plugin.getDialogInputService().promptInt(player,
                        tr("ambient.gui.loot.xp-dialog-title"),
                        tr("ambient.gui.loot.xp-dialog-hint"),
                        group.getDropXp(), 0, 10000,
                        val -> {
                            group.setDropXp(val);
                            plugin.getAmbientNpcManager().save(group);
                            open();
                        }, this::open));

        setButton(47, TextUtil.item(Material.PAPER,
                tr("ambient.gui.loot.tip-title"),
                trList("ambient.gui.loot.tip-lore")), e -> {});

        setButton(48, TextUtil.item(Material.EMERALD,
                tr("ambient.gui.loot.add-mat-title"),
                trList("ambient.gui.loot.add-mat-lore")), e -> plugin.getDialogInputService().promptText(player,
                        tr("ambient.gui.loot.mat-dialog-title"),
                        tr("ambient.gui.loot.mat-dialog-hint"),
                        tr("ambient.gui.loot.mat-dialog-label"),
                        "GOLD_NUGGET",
                        matName -> {
                            // The input is trimmed and uppercased before matching, so "
                            // gold_nugget " resolves to GOLD_NUGGET; no match or air sends an
                            // error naming the raw input and reopens the menu.
                            Material m = Material.matchMaterial(matName.trim().toUpperCase(Locale.ROOT));
                            if (m == null || m.isAir()) {
                                plugin.getMessages().send(player, "ambient.gui.loot.mat-not-found", "material", matName);
                                open();
                                return;
                            }
                            // A material added by name always starts as a stack of one.
                            promptAddWithChance(new ItemStack(m, 1));
                        }, this::open));

        setButton(50, TextUtil.item(Material.ARROW, tr("ambient.gui.common.back-to-group")),
                e -> new AmbientGroupEditMenu(plugin, player, group).open());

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
    }

    /**
     * Shared by both add paths: asks for a chance from 0.1 to 100, defaulting to 50, appends the
     * entry at the end of the table, saves and reopens; cancelling adds nothing.
     */
    private void promptAddWithChance(ItemStack item) {
        plugin.getDialogInputService().promptDouble(player,
                tr("ambient.gui.loot.add-dialog-title"),
                tr("ambient.gui.loot.add-dialog-hint", "material", item.getType().name(), "amount", item.getAmount()),
                50.0, 0.1, 100.0,
                chance -> {
                    group.getLootTable().add(new LootEntry(item, chance));
                    plugin.getAmbientNpcManager().save(group);
                    open();
                }, this::open);
    }
}
