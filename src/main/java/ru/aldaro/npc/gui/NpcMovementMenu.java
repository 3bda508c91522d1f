/*
 * A four-row settings menu for how an NPC moves and talks: movement mode, speed, loop mode, wander
 * radius, speech radius and its route of waypoints. Each button changes a field on the NPC data,
 * saves, then redraws or reopens this menu. Changes that alter how a route is followed (mode, loop
 * mode, clearing waypoints) also reset the movement controller's state for that NPC id. Changing
 * the mode additionally respawns it. Numeric values are typed into bounded dialogs whose confirm
 * and cancel callbacks both reopen this menu.
 */
package ru.aldaro.npc.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class NpcMovementMenu extends BaseMenu {
    private final NpcData npc;

    public NpcMovementMenu(AldaRoPlugin plugin, Player player, NpcData npc) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "npc.movement.title", "id", npc.getId()));
        this.npc = npc;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Slot 10: Movement mode (cycles to the next mode)
        setButton(10, TextUtil.item(Material.LEATHER_BOOTS,
                        tr("npc.movement.mode.title", "mode", trEnum(npc.getMovementMode())),
                        trList("npc.movement.mode.lore")),
                e -> {
                    // After the mode advances, the NPC is respawned and its controller state is
                    // reset, so any per-NPC movement state starts over under the new mode.
                    npc.setMovementMode(npc.getMovementMode().next());
                    plugin.getNpcManager().save(npc);
                    plugin.getNpcManager().respawn(npc);
                    plugin.getNpcMovementController().resetState(npc.getId());
                    redraw();
                });

        // Slot 11: Move speed
        setButton(11, TextUtil.item(Material.SUGAR,
                        tr("npc.movement.speed.title", "speed", String.format("%.2f", npc.getMoveSpeed())),
                        trList("npc.movement.speed.lore")),
                e -> {
                    if (e.isRightClick()) {
                        // Right-click adds 0.1 and shift+right-click subtracts 0.1, kept within
                        // the dialog's 0.2 to 2.5. The sum is rounded to two decimals so steps do
                        // not drift, e.g. 0.7 + 0.1 gives 0.7999999999999999, ×100 rounds to 80,
                        // giving 0.8.
                        double delta = e.isShiftClick() ? -0.1 : 0.1;
                        npc.setMoveSpeed(Math.max(0.2, Math.min(2.5, Math.round((npc.getMoveSpeed() + delta) * 100.0) / 100.0)));
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        // Left-click asks for a value between 0.2 and 2.5, prefilled with the
                        // current speed. Confirming stores it, saves and reopens, and cancelling
                        // just reopens.
                        plugin.getDialogInputService().promptDouble(player, tr("npc.movement.speed.dialog-title"), tr("npc.movement.speed.dialog-hint"), npc.getMoveSpeed(), 0.2, 2.5, val -> { npc.setMoveSpeed(val); plugin.getNpcManager().save(npc); open(); }, this::open);
                    }
                });

        // Slot 12: Loop mode
        setButton(12, TextUtil.item(Material.REPEATER,
                        tr("npc.movement.loop.title", "loop", trEnum(npc.getRouteLoopMode())),
                        trList("npc.movement.loop.lore")),
                e -> { npc.setRouteLoopMode(npc.getRouteLoopMode().next()); plugin.getNpcManager().save(npc); plugin.getNpcMovementController().resetState(npc.getId()); redraw(); });

        // Slot 13: Wander radius
        setButton(13, TextUtil.item(Material.GRASS_BLOCK, tr("npc.movement.wander-radius.title", "radius", npc.getWanderRadius()), trList("npc.movement.wander-radius.lore")),
                e -> plugin.getDialogInputService().promptDouble(player, tr("npc.movement.wander-radius.dialog-title"), tr("npc.movement.wander-radius.dialog-hint"), npc.getWanderRadius(), 1.0, 32.0, val -> { npc.setWanderRadius(val); plugin.getNpcManager().save(npc); open(); }, this::open));

        // Slot 14: Route waypoints
        setButton(14, TextUtil.item(Material.WRITABLE_BOOK,
                        tr("npc.movement.route-list.title", "count", npc.getWaypoints().size()),
                        trList("npc.movement.route-list.lore")),
                e -> new NpcRouteListMenu(plugin, player, npc, 0).open());

        // Slot 22: Speech radius
        setButton(22, TextUtil.item(Material.NOTE_BLOCK, tr("npc.movement.speech-radius.title", "radius", npc.getSpeechRadius()), trList("npc.movement.speech-radius.lore")),
                e -> plugin.getDialogInputService().promptDouble(player, tr("npc.movement.speech-radius.dialog-title"), tr("npc.movement.speech-radius.dialog-hint"), npc.getSpeechRadius(), 2.0, 48.0, val -> { npc.setSpeechRadius(val); plugin.getNpcManager().save(npc); open(); }, this::open));

        // Slot 15: Wand (route editor)
        setButton(15, TextUtil.item(Material.BLAZE_ROD,
                        tr("npc.movement.wand.title"),
                        trList("npc.movement.wand.lore", "count", npc.getWaypoints().size())),
                e -> {
                    // Right-click appends a waypoint at a copy of the player's current location,
                    // with a 2.0 pause and empty say text. Left-click closes the menu first and
                    // then toggles the route editor for this NPC.
                    if (e.isRightClick()) {
                        npc.getWaypoints().add(new NpcWaypoint(player.getLocation().clone(), 2.0, ""));
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        player.closeInventory();
                        plugin.getNpcRouteEditorManager().toggle(player, npc);
                    }
                });

        // Slot 16: Clear route
        setButton(16, TextUtil.item(Material.REDSTONE,
                        tr("npc.movement.clear.title"),
                        trList("npc.movement.clear.lore", "count", npc.getWaypoints().size())),
                e -> {
                    // Clearing needs a shift-click; a plain click only sends a hint. After
                    // clearing, the controller state is reset so it no longer refers to removed
                    // waypoints.
                    if (e.isShiftClick()) {
                        npc.getWaypoints().clear();
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcMovementController().resetState(npc.getId());
                        redraw();
                    } else {
                        plugin.getMessages().send(player, "npc.movement.clear-confirm-hint");
                    }
                });

        // Returns to the NPC edit menu; every change above was saved when it was made.
        setButton(31, TextUtil.item(Material.ARROW, tr("npc.back-to-npc")), e -> new NpcEditMenu(plugin, player, npc).open());
    }
}
