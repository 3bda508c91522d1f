/*
 * Keeps a player safe and in place during cutscene playback, and tidies or recovers playback and
 * editor state when players leave or join. Each handler looks the player up in the cutscene player
 * or editor manager by UUID and does nothing for players with no session. Quitting ends playback,
 * strips editor tools and stops previews; joining asks the cutscene player to recover any state
 * left from an interrupted run.
 */
package ru.aldaro.cutscene.listener;

import com.destroystokyo.paper.event.player.PlayerStopSpectatingEntityEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.CutsceneSession;

/**
 * Protects players during an active cutscene and handles recovery on join.
 */
public final class CutscenePlaybackListener implements Listener {

    private final AldaRoPlugin plugin;

    public CutscenePlaybackListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Catches the spectator cancel key: on skippable cutscenes this skips playback,
     * otherwise the stop is simply ignored.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onStopSpectating(PlayerStopSpectatingEntityEvent event) {
        Player p = event.getPlayer();
        CutsceneSession session = plugin.getCutscenePlayer().getSession(p.getUniqueId());
        if (session == null) return;
        // Cancelling keeps the player attached to the camera; the key only skips playback when the
        // cutscene allows it.
        event.setCancelled(true);
        if (session.getCutscene().isAllowSkip()) {
            plugin.getCutscenePlayer().stop(p, true, false);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player p)) return;
        // Every kind of damage is cancelled while a cutscene plays.
        if (plugin.getCutscenePlayer().isPlaying(p.getUniqueId())) event.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (plugin.getCutscenePlayer().isPlaying(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        // Steps run in order: playback stops, editor tools are stripped with the inventory
        // restored and no message, then all previews stop.
        if (plugin.getCutscenePlayer().isPlaying(p.getUniqueId())) {
            plugin.getCutscenePlayer().stop(p, false, true);
        }
        if (plugin.getCutsceneEditorManager().isToolsActive(p.getUniqueId())) {
            plugin.getCutsceneEditorManager().disableTools(p, false);
        }
        plugin.getCutscenePreviewRenderer().stopAll(p.getUniqueId());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getCutscenePlayer().recoverIfNeeded(event.getPlayer());
    }
}
