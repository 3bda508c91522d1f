/*
 * Shows an NPC's route waypoints in pages of 28, each labelled with its 1-based number, location,
 * pause and say text. Left-click opens the waypoint editor for that index, right-click teleports
 * the player to it, and shift+right-click deletes it. The add button appends a waypoint at the
 * player's position. Adding and deleting change the list returned by npc.getWaypoints() directly,
 * then save and redraw. The arrows step through pages, and the barrier returns to the movement
 * menu.
 */
package ru.aldaro.npc.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class NpcRouteListMenu extends BaseMenu {
    private final NpcData npc;
    private int page;

    public NpcRouteListMenu(AldaRoPlugin plugin, Player player, NpcData npc, int page) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "npc.route-list.title", "id", npc.getId()));
        // A negative page becomes 0 here; the upper bound is clamped in build against the current
        // waypoint count.
        this.npc = npc; this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.GREEN_STAINED_GLASS_PANE);
        List<NpcWaypoint> wps = npc.getWaypoints();
        int[] innerSlots = {10,11,12,13,14,15,16,19,20,21,22,23,24,25,28,29,30,31,32,33,34,37,38,39,40,41,42,43};
        int perPage = innerSlots.length;
        // An empty route still has one page, and 29 waypoints give ceil(29 / 28) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) wps.size() / perPage));
        // After a deletion empties the last page, the redraw falls back to the previous one.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;
        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= wps.size()) break;
            NpcWaypoint wp = wps.get(idx);
            String none = tr("common.none");
            String notSet = tr("common.not-set");
            setButton(innerSlots[i], TextUtil.item(Material.ENDER_PEARL,
                            tr("npc.route-list.waypoint.title", "index", idx + 1),
                            trList("npc.route-list.waypoint.lore", "location", LocationCodec.formatShort(wp.getLocation(), notSet), "pause", wp.getPauseSeconds(), "say", wp.getSayText().isEmpty() ? none : wp.getSayText())),
                    e -> {
                        // idx was captured when the page was built. Removing it shifts every later
                        // waypoint down one, which the redraw renumbers, and the controller state
                        // is reset because stored route positions may now point elsewhere.
                        if (e.isShiftClick() && e.isRightClick()) {
                            wps.remove(idx);
                            plugin.getNpcManager().save(npc);
                            plugin.getNpcMovementController().resetState(npc.getId());
                            redraw();
                        } else if (e.isRightClick()) {
                            // A waypoint without a location is ignored on right-click instead of
                            // teleporting.
                            if (wp.getLocation() != null) { player.closeInventory(); player.teleport(wp.getLocation()); }
                        } else {
                            // The editor receives the 0-based index, not the number shown in the
                            // item title.
                            new NpcWaypointEditMenu(plugin, player, npc, idx).open();
                        }
                    });
        }
        // Add waypoint button
        setButton(48, TextUtil.item(Material.EMERALD, tr("npc.route-list.add-here")), e -> {
            // New waypoints go to the end of the route with a 2.0 pause and no say text, taken
            // from a copy of the player's location.
            wps.add(new NpcWaypoint(player.getLocation().clone(), 2.0, ""));
            plugin.getNpcManager().save(npc);
            redraw();
        });
        if (page > 0) setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> { page--; redraw(); });
        if (page < totalPages - 1) setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> { page++; redraw(); });
        // Goes back to the movement menu, which reads the waypoint count afresh.
        setButton(49, TextUtil.item(Material.BARRIER, tr("npc.route-list.back-movement")), e -> new NpcMovementMenu(plugin, player, npc).open());
    }
}
