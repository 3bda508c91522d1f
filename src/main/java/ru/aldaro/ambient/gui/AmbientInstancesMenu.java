/*
 * Shows the spawn points of one ambient group as 28-per-page buttons, each with its instance id,
 * short location and assigned skin nick or a group-skin label. The spawn list is read from the
 * group on every build, so adding a point at the player's position or removing one through the
 * manager shows up after redraw(). Left-click teleports to a point that has a location,
 * right-click deletes it, and the back arrow returns to the group edit menu.
 */
package ru.aldaro.ambient.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.AmbientSpawnPoint;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class AmbientInstancesMenu extends BaseMenu {

    private final AmbientGroup group;
    /**
     * Zero-based page index, clamped in build() once the spawn count is known.
     */
    private int page = 0;

    public AmbientInstancesMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "ambient.gui.instances.title", "id", group.getId()));
        this.group = group;
    }

    @Override
    protected void build() {
        fillBorder(Material.CYAN_STAINED_GLASS_PANE);
        List<AmbientSpawnPoint> list = group.getSpawns();
        int[] inner = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38,
                39, 40, 41, 42, 43};
        int perPage = inner.length;
        int totalPages = Math.max(1, (int) Math.ceil(list.size() / (double) perPage));
        // The clamp matters after deletions: removing the only point on page 2 of 29 leaves 28
        // points, one page, and page falls back to 0.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < inner.length; i++) {
            int idx = start + i;
            if (idx >= list.size()) break;
            AmbientSpawnPoint sp = list.get(idx);
            setButton(inner[i], TextUtil.item(Material.ARMOR_STAND,
                    "<yellow>#" + sp.getInstanceId(),
                    trList("ambient.gui.instances.item-lore",
                            "location", LocationCodec.formatShort(sp.getLocation(), tr("common.not-set")),
                            "skin", sp.getAssignedSkinNick().isEmpty() ? tr("ambient.gui.instances.skin-group") : sp.getAssignedSkinNick())), e -> {
                // Deletion goes by instance id through the manager, and the redraw then re-reads
                // the shortened list.
                if (e.isRightClick()) {
                    plugin.getAmbientNpcManager().removeSpawnPoint(group, sp.getInstanceId());
                    redraw();
                } else if (sp.getLocation() != null) {
                    player.closeInventory();
                    player.teleport(sp.getLocation());
                }
            });
        }

        setButton(49, TextUtil.item(Material.EMERALD_BLOCK,
                tr("ambient.gui.instances.add-title"),
                trList("ambient.gui.instances.add-lore")), e -> {
            // The new point takes the player's current location, and the menu stays open so
            // several points can be placed in a row.
            plugin.getAmbientNpcManager().addSpawnPoint(group, player.getLocation());
            redraw();
        });

        setButton(48, TextUtil.item(Material.ARROW, tr("ambient.gui.common.back-to-group")),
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
}
