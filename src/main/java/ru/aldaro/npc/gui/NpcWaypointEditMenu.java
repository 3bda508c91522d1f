/*
 * Shows one waypoint of an NPC's route as a four-row chest menu and edits it in place through
 * click handlers. Every change is written back through the NPC manager's save, then the menu is
 * redrawn or reopened. The clamped index picks the waypoint that build reads. Reordering and
 * deleting also reset the NPC's movement state and move to a fresh menu, because the shown
 * position and the list itself change.
 */
package ru.aldaro.npc.gui;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

/** Edit one waypoint: location, pause, speech, reorder, delete. */
public final class NpcWaypointEditMenu extends BaseMenu {

    private final NpcData npc;
    /**
     * Not final because reordering moves it to the waypoint's new position.
     */
    private int index;

    public NpcWaypointEditMenu(AldaRoPlugin plugin, Player player, NpcData npc, int index) {
        // The title uses the index as passed, before clamping, shown one-based.
        super(plugin, player, 4,
                plugin.getMessages().raw(player, "npc.waypoint-edit.title",
                        "index", index + 1, "id", npc.getId()));
        this.npc = npc;
        // Clamps into the list's range; with an empty list, size minus one is -1, min gives -1 and
        // max lifts it to 0, and build then shows only the empty-route button.
        this.index = Math.max(0, Math.min(index, npc.getWaypoints().size() - 1));
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        List<NpcWaypoint> wps = npc.getWaypoints();
        if (wps.isEmpty()) {
            setButton(13, TextUtil.item(Material.BARRIER, tr("npc.waypoint-edit.no-points")),
                    c -> new NpcRouteListMenu(plugin, player, npc, 0).open());
            return;
        }

        // Every handler below captures this waypoint object, so edits reach it even after redraw.
        NpcWaypoint wp = wps.get(index);
        String none = tr("common.none");
        String notSet = tr("common.not-set");

        setButton(10, TextUtil.item(Material.COMPASS, tr("npc.waypoint-edit.position.title"),
                trList("npc.waypoint-edit.position.lore", "location",
                        LocationCodec.formatShort(wp.getLocation(), notSet))),
                c -> {
                    // Right-click teleports to the stored point and does nothing if none is set;
                    // any other click stores a copy of the player's current location.
                    if (c.isRightClick()) {
                        if (wp.getLocation() != null) {
                            player.closeInventory();
                            player.teleport(wp.getLocation());
                        }
                    } else {
                        wp.setLocation(player.getLocation().clone());
                        plugin.getNpcManager().save(npc);
                        redraw();
                    }
                });

        setButton(11, TextUtil.item(Material.CLOCK, tr("npc.waypoint-edit.pause.title",
                        "pause", wp.getPauseSeconds()),
                        trList("npc.waypoint-edit.pause.lore")),
                c -> {
                    if (c.isRightClick()) {
                        // Right-click steps by 0.5 and shift-right-click by -0.5, floored at 0:
                        // from 0.3, a shift-right-click gives -0.2, which becomes 0.
                        wp.setPauseSeconds(Math.max(0, wp.getPauseSeconds() + (c.isShiftClick() ? -0.5 : 0.5)));
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        // Other clicks ask for an exact value between 0 and 120. Both submit and
                        // cancel reopen this menu.
                        plugin.getDialogInputService().promptDouble(player,
                                tr("npc.waypoint-edit.pause.dialog-title"),
                                tr("npc.waypoint-edit.pause.dialog-hint"),
                                wp.getPauseSeconds(), 0, 120,
                                val -> {
                                    wp.setPauseSeconds(val);
                                    plugin.getNpcManager().save(npc);
                                    open();
                                },
                                this::open);
                    }
                });

        setButton(12, TextUtil.item(Material.PAPER, tr("npc.waypoint-edit.say.title"),
                        trList("npc.waypoint-edit.say.lore",
                                "text", wp.getSayText().isEmpty() ? none : wp.getSayText(),
                                "radius", npc.getSpeechRadius())),
                c -> {
                    if (c.isRightClick()) {
                        // Right-click clears the speech text to an empty string; other clicks
                        // prompt for new text.
                        wp.setSayText("");
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("npc.waypoint-edit.say.dialog-title"),
                                tr("npc.waypoint-edit.say.dialog-hint"),
                                tr("npc.waypoint-edit.say.dialog-label"),
                                wp.getSayText(),
                                val -> {
                                    wp.setSayText(val);
                                    plugin.getNpcManager().save(npc);
                                    open();
                                },
                                this::open);
                    }
                });

        setButton(13, TextUtil.item(wp.isStopAtPoint() ? Material.REDSTONE_TORCH : Material.FEATHER,
                tr("npc.waypoint-edit.stop.title", "state",
                        wp.isStopAtPoint() ? tr("npc.waypoint-edit.stop.stopping")
                                : tr("npc.waypoint-edit.stop.pass-through")),
                trList("npc.waypoint-edit.stop.lore")),
                c -> {
                    wp.setStopAtPoint(!wp.isStopAtPoint());
                    plugin.getNpcManager().save(npc);
                    redraw();
                });

        setButton(14, TextUtil.item(Material.ARROW, tr("npc.waypoint-edit.reorder.title"),
                        trList("npc.waypoint-edit.reorder.lore",
                                "index", index + 1, "total", wps.size())),
                c -> {
                    // Left-click moves the point one place earlier, right-click one place later; a
                    // move past either end is ignored, such as left-click at index 0 giving -1.
                    int targetIdx = c.isRightClick() ? index + 1 : index - 1;
                    if (targetIdx >= 0 && targetIdx < wps.size()) {
                        Collections.swap(wps, index, targetIdx);
                        index = targetIdx;
                        plugin.getNpcManager().save(npc);
                        // The route order changed, so stored movement state for this NPC is reset.
                        plugin.getNpcMovementController().resetState(npc.getId());
                        // A new menu is built because the title was fixed at construction with the
                        // old position.
                        new NpcWaypointEditMenu(plugin, player, npc, index).open();
                    }
                });

        setButton(16, TextUtil.item(Material.TNT, tr("npc.waypoint-edit.delete.title", "index", index + 1),
                        trList("npc.waypoint-edit.delete.lore")),
                c -> {
                    // Deletion needs a shift-click; a plain click only sends a hint message.
                    if (c.isShiftClick()) {
                        wps.remove(index);
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcMovementController().resetState(npc.getId());
                        // The removed index no longer exists, so control returns to the route list
                        // at page 0.
                        new NpcRouteListMenu(plugin, player, npc, 0).open();
                    } else {
                        plugin.getMessages().send(player, "npc.waypoint-edit.delete-confirm-hint");
                    }
                });

        setButton(31, TextUtil.item(Material.BARRIER, tr("npc.waypoint-edit.back-list")),
                c -> new NpcRouteListMenu(plugin, player, npc, index / 28).open());
    }
}
