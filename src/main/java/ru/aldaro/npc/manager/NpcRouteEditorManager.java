/*
 * Runs per-player route-editing sessions for NPCs. Starting a session gives the player a blaze rod
 * tagged with the NPC id in its persistent data and schedules a repeating preview that draws the
 * NPC's waypoints as particles only that player sees. Both maps are keyed by player UUID; stop
 * clears both, cancels the preview and deletes every tagged wand. When a session ends with notice
 * and the route's ends are far apart, a dialog offers ping-pong, loop or once; the chosen button
 * saves the mode, respawns the NPC and resets its movement state.
 */
package ru.aldaro.npc.manager;

import io.papermc.paper.dialog.Dialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.util.TextUtil;

public final class NpcRouteEditorManager {
    private final AldaRoPlugin plugin;
    /**
     * Wands are recognised by this key alone, whatever NPC id they store.
     */
    private final NamespacedKey routeWandKey;
    private final Map<UUID, String> editingNpc = new HashMap<>();
    private final Map<UUID, BukkitTask> previewTasks = new HashMap<>();

    public NpcRouteEditorManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.routeWandKey = new NamespacedKey(plugin, "npc_route_wand");
    }

    public NamespacedKey getRouteWandKey() { return routeWandKey; }
    public String getEditingNpcId(UUID playerId) { return editingNpc.get(playerId); }

    public void toggle(Player player, NpcData npc) {
        // Toggling the NPC already being edited ends the session with notice. Choosing a different
        // NPC switches sessions silently, because start calls stop without notify.
        if (editingNpc.containsKey(player.getUniqueId()) && editingNpc.get(player.getUniqueId()).equals(npc.getId())) stop(player, true);
        else start(player, npc);
    }

    public void start(Player player, NpcData npc) {
        // Stopping first keeps at most one session per player and removes the old wand and preview
        // before the new ones are made.
        stop(player, false);
        editingNpc.put(player.getUniqueId(), npc.getId());
        ItemStack wand = TextUtil.item(Material.BLAZE_ROD,
                plugin.getMessages().raw(player, "npc.route-editor.wand-name", "id", npc.getId()),
                plugin.getMessages().list(player, "npc.route-editor.wand-lore"));
        wand.editMeta(m -> m.getPersistentDataContainer().set(routeWandKey, PersistentDataType.STRING, npc.getId()));
        player.getInventory().addItem(wand);
        // The preview runs every 10 ticks, starting at once. It reloads the NPC by id each run so
        // waypoint edits show up, and ends the session quietly if the player leaves or the NPC is
        // gone.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) { stop(player, false); return; }
            NpcData current = plugin.getNpcManager().get(npc.getId());
            if (current == null) { stop(player, false); return; }
            drawRoute(player, current);
        }, 0L, 10L);
        previewTasks.put(player.getUniqueId(), task);
        plugin.getMessages().send(player, "npc.route-editor-on", Map.of("id", npc.getId()));
    }

    public void stop(Player player, boolean notify) {
        // remove returns null when there was no session, which later suppresses the notice and
        // dialog.
        String id = editingNpc.remove(player.getUniqueId());
        BukkitTask task = previewTasks.remove(player.getUniqueId());
        if (task != null) task.cancel();
        // Every slot is scanned, and any tagged wand is deleted, including ones for other NPCs.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(routeWandKey, PersistentDataType.STRING)) player.getInventory().setItem(i, null);
        }
        if (notify && id != null) {
            plugin.getMessages().send(player, "npc.route-editor-off");
            NpcData npc = plugin.getNpcManager().get(id);
            if (npc != null && isRouteUnclosed(npc)) openUnclosedRouteDialog(player, npc);
        }
    }

    private boolean isRouteUnclosed(NpcData npc) {
        List<NpcWaypoint> wps = npc.getWaypoints();
        // A route needs at least two waypoints to count as unclosed.
        if (wps.size() < 2) return false;
        Location first = wps.getFirst().getLocation();
        Location last = wps.getLast().getLocation();
        // Ends with no location or in different worlds count as closed. Ends 3 blocks apart give 9
        // > 6.25, so the dialog opens.
        if (first != null && last != null && first.getWorld().equals(last.getWorld())) return first.distanceSquared(last) > 6.25; // >2.5 blocks distance
        return false;
    }

    /**
     * Each button's callback can be used once. Its work runs in a scheduler task on the server
     * thread, and it acts on the NPC object captured when the session stopped.
     */
    private void openUnclosedRouteDialog(Player player, NpcData npc) {
        io.papermc.paper.registry.data.dialog.ActionButton btnPingPong = io.papermc.paper.registry.data.dialog.ActionButton.builder(
                        TextUtil.parse(plugin.getMessages().raw(player, "npc.route-editor.unclosed-dialog.btn-ping-pong")))
                .width(230)
                .action(io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((v, audience) -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        npc.setMovementMode(ru.aldaro.npc.model.NpcMovementMode.ROUTE);
                        npc.setRouteLoopMode(ru.aldaro.npc.model.RouteLoopMode.PING_PONG);
                        // The order is save, respawn, then resetState, so the controller starts
                        // the route again from waypoint 0 with direction +1 and no finished flag.
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().respawn(npc);
                        plugin.getNpcMovementController().resetState(npc.getId());
                        plugin.getMessages().send(player, "npc.route-editor.unclosed-dialog.selected-ping-pong");
                    });
                }, net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(1).build()))
                .build();

        io.papermc.paper.registry.data.dialog.ActionButton btnLoop = io.papermc.paper.registry.data.dialog.ActionButton.builder(
                        TextUtil.parse(plugin.getMessages().raw(player, "npc.route-editor.unclosed-dialog.btn-loop")))
                .width(230)
                .action(io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((v, audience) -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        npc.setMovementMode(ru.aldaro.npc.model.NpcMovementMode.ROUTE);
                        npc.setRouteLoopMode(ru.aldaro.npc.model.RouteLoopMode.LOOP);
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().respawn(npc);
                        plugin.getNpcMovementController().resetState(npc.getId());
                        plugin.getMessages().send(player, "npc.route-editor.unclosed-dialog.selected-loop", "id", npc.getId());
                    });
                }, net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(1).build()))
                .build();

        io.papermc.paper.registry.data.dialog.ActionButton btnOnce = io.papermc.paper.registry.data.dialog.ActionButton.builder(
                        TextUtil.parse(plugin.getMessages().raw(player, "npc.route-editor.unclosed-dialog.btn-once")))
                .width(230)
                .action(io.papermc.paper.registry.data.dialog.action.DialogAction.customClick((v, audience) -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        npc.setMovementMode(ru.aldaro.npc.model.NpcMovementMode.ROUTE);
                        npc.setRouteLoopMode(ru.aldaro.npc.model.RouteLoopMode.ONCE);
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().respawn(npc);
                        plugin.getNpcMovementController().resetState(npc.getId());
                        plugin.getMessages().send(player, "npc.route-editor.unclosed-dialog.selected-once");
                    });
                }, net.kyori.adventure.text.event.ClickCallback.Options.builder().uses(1).build()))
                .build();

        // The dialog can be closed with Escape and does not pause the game. Closing it without a
        // choice leaves the movement settings unchanged.
        Dialog dialog = Dialog.create(builder ->
                builder.empty().base(io.papermc.paper.registry.data.dialog.DialogBase.builder(
                        TextUtil.parse(plugin.getMessages().raw(player, "npc.route-editor.unclosed-dialog.title", "id", npc.getId())))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(List.of(io.papermc.paper.registry.data.dialog.body.DialogBody.plainMessage(
                                TextUtil.parse(plugin.getMessages().raw(player, "npc.route-editor.unclosed-dialog.body")),
                                300
                        )))
                        .build())
                .type(io.papermc.paper.registry.data.dialog.type.DialogType.multiAction(
                        List.of(btnPingPong, btnLoop, btnOnce)
                ).columns(1).build())
        );

        player.showDialog(dialog);
    }

    /**
     * Nodes are drawn half a block above each waypoint. Lines join only consecutive waypoints that
     * are both in the player's world, and none runs from the last back to the first.
     */
    private void drawRoute(Player player, NpcData npc) {
        List<NpcWaypoint> wps = npc.getWaypoints();
        if (wps.isEmpty()) return;
        Particle.DustOptions nodeDust = new Particle.DustOptions(Color.fromRGB(0, 255, 140), 1.6f);
        Particle.DustOptions lineDust = new Particle.DustOptions(Color.fromRGB(255, 220, 60), 0.9f);
        for (int i = 0; i < wps.size(); i++) {
            Location a = wps.get(i).getLocation();
            if (a == null || !player.getWorld().equals(a.getWorld())) continue;
            player.spawnParticle(Particle.DUST, a.clone().add(0, 0.5, 0), 3, 0.05, 0.1, 0.05, 0, nodeDust);
            if (i + 1 < wps.size()) {
                Location b = wps.get(i + 1).getLocation();
                // This skips only the segment; b's own node is drawn on the next iteration.
                if (b == null || !player.getWorld().equals(b.getWorld())) continue;
                drawSegment(player, a.clone().add(0, 0.5, 0), b.clone().add(0, 0.5, 0), lineDust);
            }
        }
    }

    private void drawSegment(Player player, Location a, Location b, Particle.DustOptions dust) {
        double dist = a.distance(b);
        // The step count is twice the distance, clamped to 2–40, and only interior points are
        // drawn. At 5 blocks that gives 10 steps and 9 particles every half block; at 30 blocks
        // the cap gives 39 particles 0.75 apart.
        int steps = Math.max(2, Math.min(40, (int) (dist * 2)));
        for (int s = 1; s < steps; s++) {
            double t = s / (double) steps;
            double x = a.getX() + (b.getX() - a.getX()) * t;
            double y = a.getY() + (b.getY() - a.getY()) * t;
            double z = a.getZ() + (b.getZ() - a.getZ()) * t;
            player.spawnParticle(Particle.DUST, x, y, z, 1, 0, 0, 0, 0, dust);
        }
    }

    /**
     * This cancels all previews and forgets all sessions, but leaves any wands still in players'
     * inventories.
     */
    public void shutdown() {
        for (BukkitTask task : previewTasks.values()) task.cancel();
        previewTasks.clear();
        editingNpc.clear();
    }
}
