/*
 * Fires triggers from player events and drives the in-world trigger toolkit. A player's trigger
 * records are loaded on join, when a first-time player also fires every FIRST_JOIN trigger. On
 * each move into a new block the zones the player stands in are compared with those of the last
 * move, so a zone fires on entering and again only after leaving it; tryFire does all gating.
 * Clicks with a trigger tool or wand go to the selection manager, and quitting drops the
 * player's records and zones, gives back the inventory saved by the toolkit and stops the
 * visualizer.
 */
package ru.aldaro.trigger.listener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.trigger.manager.TriggerSelectionManager;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;

public final class TriggerListener implements Listener {

    private final AldaRoPlugin plugin;
    /** Ids of the zone triggers each player stood in at their last move. */
    private final Map<UUID, Set<String>> inside = new HashMap<>();

    public TriggerListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getTriggerManager().loadPlayer(player);
        if (player.hasPlayedBefore()) return;
        for (TriggerData td : plugin.getTriggerManager().getAll()) {
            if (td.getShape() == TriggerShape.FIRST_JOIN) plugin.getTriggerManager().tryFire(player, td);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!event.hasChangedBlock()) return;
        Player player = event.getPlayer();
        Set<String> zones = inside.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
        for (TriggerData td : plugin.getTriggerManager().getAll()) {
            if (!td.contains(event.getTo())) {
                zones.remove(td.getId());
            } else if (zones.add(td.getId())) {
                plugin.getTriggerManager().tryFire(player, td);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        inside.remove(player.getUniqueId());
        plugin.getTriggerManager().unloadPlayer(player);
        plugin.getTriggerSelectionManager().clearPlayer(player);
        plugin.getTriggerVisualizer().stop(player.getUniqueId());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        TriggerSelectionManager selection = plugin.getTriggerSelectionManager();
        // Every toolkit item and the plain wand carry the trigger id; only toolkit items also
        // carry an action.
        String triggerId = selection.getTriggerIdFromItem(event.getItem());
        if (triggerId == null) return;
        // Cancelled first, so the golden hoe never tills the clicked soil.
        event.setCancelled(true);
        Action action = event.getAction();
        boolean isLeft = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        Location blockLoc = event.getClickedBlock() == null ? null : event.getClickedBlock().getLocation();
        String tool = selection.getToolAction(event.getItem());
        // Selecting bounds needs a clicked block, so clicks at the air do nothing for it.
        if (blockLoc == null && (tool == null || tool.equals(TriggerSelectionManager.TOOL_SELECT))) return;
        if (tool == null) {
            selection.handleWandClick(event.getPlayer(), triggerId, blockLoc, isLeft);
        } else {
            selection.handleToolUse(event.getPlayer(), tool, triggerId, blockLoc, isLeft);
        }
    }
}
