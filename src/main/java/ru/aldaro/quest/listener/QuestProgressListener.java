/*
 * Feeds the quest manager from world events: a joining player's progress is loaded before any
 * other join handler reads it and dropped again on quit, together with the tracker's boss bar.
 * Kills, broken and placed blocks and moves into a new block advance matching objectives. Talking
 * to NPCs and watching cutscenes are fed by their own listeners.
 */
package ru.aldaro.quest.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.aldaro.AldaRoPlugin;

public final class QuestProgressListener implements Listener {

    private final AldaRoPlugin plugin;

    public QuestProgressListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getQuestManager().loadPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getQuestManager().unloadPlayer(event.getPlayer());
        plugin.getQuestTrackerHud().removePlayer(event.getPlayer());
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // The killer covers projectile kills as well; deaths without a player killer count for
        // nobody.
        Player killer = event.getEntity().getKiller();
        if (killer != null) plugin.getQuestManager().onEntityKill(killer, event.getEntityType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        plugin.getQuestManager().onBlockBreak(event.getPlayer(), event.getBlock().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        plugin.getQuestManager().onBlockPlace(event.getPlayer(), event.getBlockPlaced().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!event.hasChangedBlock()) return;
        plugin.getQuestManager().onPlayerMove(event.getPlayer(), event.getTo());
    }
}
