/*
 * Keeps story NPC entities in step with the world: a loaded chunk respawns the NPCs saved in it,
 * a joining player gets their per-viewer mirror copies and a leaving player's copies are removed.
 * Story NPC entities never take damage.
 */
package ru.aldaro.npc.listener;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

import ru.aldaro.AldaRoPlugin;

public final class NpcLifecycleListener implements Listener {

    private final AldaRoPlugin plugin;

    public NpcLifecycleListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        plugin.getNpcManager().onChunkLoaded(event.getChunk());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getNpcManager().onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getNpcManager().onPlayerQuit(event.getPlayer());
    }

    /**
     * Invulnerability alone lets creative players, the void and /kill through, so damage is
     * cancelled here as well.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (plugin.getNpcManager().isStoryNpc(event.getEntity())) event.setCancelled(true);
    }
}
