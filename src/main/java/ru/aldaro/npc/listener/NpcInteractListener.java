/*
 * Handles player clicks on NPC entities, clicks with the route wand, and attempts to drop the
 * wand. An NPC click runs this order: main hand only, per-player cooldown, sneak-click edit menu
 * for holders of the permission, then talk pause, click sound, quest hook, greeting, bound
 * commands, and either a dialogue or a quest and a cutscene. The wand's stored string names the
 * NPC whose waypoint list it edits. Right-click appends a waypoint, sneak-right-click clears the
 * list, and left-click ends the session.
 */
package ru.aldaro.npc.listener;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.npc.gui.NpcEditMenu;
import ru.aldaro.npc.model.NpcClickBinding;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.NpcWaypoint;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

public final class NpcInteractListener implements Listener {

    private final AldaRoPlugin plugin;
    /**
     * Holds the time of each player's last accepted NPC click, keyed by player UUID.
     */
    private final Map<java.util.UUID, Long> cooldowns = new HashMap<>();

    public NpcInteractListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Only the main hand is handled, so one physical click is not processed twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        String npcId = plugin.getNpcManager().getNpcId(event.getRightClicked());
        if (npcId == null) return;

        // Cancelled before the cooldown check, so throttled clicks are also kept from the entity.
        event.setCancelled(true);
        Player player = event.getPlayer();

        long now = System.currentTimeMillis();
        long cdMs = plugin.getConfig().getLong("npc.interact-cooldown-ms", 350L);
        Long last = cooldowns.get(player.getUniqueId());
        // With the default 350 ms, an accepted click at 1000 blocks one at 1200 without touching
        // the stored time, and a click at 1400 passes.
        if (last != null && now - last < cdMs) return;
        cooldowns.put(player.getUniqueId(), now);

        NpcData npc = plugin.getNpcManager().get(npcId);
        if (npc == null) return;

        // Sneak + right-click opens edit menu for admins
        if (player.isSneaking() && player.hasPermission("aldaro.npc")) {
            new NpcEditMenu(plugin, player, npc).open();
            return;
        }

        plugin.getNpcMovementController().pauseForTalk(npc.getId(), player, 100);
        if (!npc.getClickSound().isEmpty()) {
            SoundUtil.play(player, npc.getClickSound(), 0.9f, 1.0f);
        }

        plugin.getQuestManager().onNpcInteract(player, npc);

        NpcClickBinding bind = npc.getClickBinding();
        // Placeholder context with the NPC display name stripped of MiniMessage tags.
        Map<String, String> ctx = Map.of("npc", TextUtil.stripMiniMessage(npc.getDisplayName()));

        if (!bind.getGreetingMessage().isEmpty()) {
            String msg = plugin.getPlaceholderResolver().resolve(player, bind.getGreetingMessage(), ctx);
            player.sendMessage(TextUtil.parse(npc.getDisplayName() + " <dark_gray>» <white>" + msg));
        }

        for (String cmd : bind.getCommands()) {
            if (cmd == null || cmd.isBlank()) continue;
            String resolved = plugin.getPlaceholderResolver().resolve(player, cmd, ctx);
            // A "player:" prefix runs the rest, trimmed, as the player, so "player:spawn" runs
            // "spawn". Anything else runs from the console with one leading slash removed, so
            // "/say hi" becomes "say hi".
            if (resolved.startsWith("player:")) {
                player.performCommand(resolved.substring("player:".length()).trim());
            } else {
                String clean = resolved.startsWith("/") ? resolved.substring(1) : resolved;
                org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), clean);
            }
        }

        if (!bind.getDialogueId().isEmpty()) {
            Dialogue dlg = plugin.getDialogueManager().get(bind.getDialogueId());
            // A found dialogue ends handling here, so the bound quest and cutscene are skipped. A
            // dialogue id with no matching dialogue falls through to them.
            if (dlg != null) {
                plugin.getDialogueManager().open(player, dlg, npc);
                return;
            }
        }
        if (!bind.getQuestId().isEmpty()) {
            plugin.getQuestManager().tryStartQuest(player, bind.getQuestId(), true);
        }
        if (!bind.getCutsceneId().isEmpty()) {
            Cutscene cs = plugin.getCutsceneManager().get(bind.getCutsceneId());
            if (cs != null) {
                plugin.getCutscenePlayer().play(player, cs);
            }
        }
    }

    @EventHandler
    public void onRouteWand(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        // The wand is any item whose persistent data holds a string under the route wand key; that
        // string is the NPC id.
        String npcId = item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getNpcRouteEditorManager().getRouteWandKey(), PersistentDataType.STRING);
        if (npcId == null) {
            return;
        }

        // Cancelled so the wand click does not also use the item or block.
        event.setCancelled(true);
        Player player = event.getPlayer();
        NpcData npc = plugin.getNpcManager().get(npcId);
        if (npc == null) {
            // The wand names an NPC that no longer exists, so the editing session is stopped.
            plugin.getNpcRouteEditorManager().stop(player, false);
            return;
        }

        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            plugin.getNpcRouteEditorManager().stop(player, true);
            return;
        }

        if (player.isSneaking()) {
            npc.getWaypoints().clear();
            plugin.getNpcManager().save(npc);
            plugin.getNpcMovementController().resetState(npc.getId());
            plugin.getMessages().send(player, "npc.route-cleared", "id", npc.getId());
            return;
        }

        // A clicked block gives the centre of its top face: a block at (10, 64, -3) gives (10.5,
        // 65, -2.5). A click on air copies the player's location.
        Location targetLoc = event.getClickedBlock() != null
                ? event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5)
                : player.getLocation().clone();
        targetLoc.setYaw(player.getLocation().getYaw());
        // The waypoint takes the player's facing yaw with a level pitch.
        targetLoc.setPitch(0f);

        npc.getWaypoints().add(new NpcWaypoint(targetLoc, 2.0, ""));
        plugin.getNpcManager().save(npc);

        plugin.getMessages().send(player, "npc.waypoint-added",
                Map.of("id", npc.getId(), "index", String.valueOf(npc.getWaypoints().size())));
    }

    @EventHandler
    public void onRouteWandDrop(PlayerDropItemEvent event) {
        var stack = event.getItemDrop().getItemStack();
        if (stack.hasItemMeta() && stack.getItemMeta().getPersistentDataContainer()
                .has(plugin.getNpcRouteEditorManager().getRouteWandKey(), PersistentDataType.STRING)) {
            // Dropping any item that carries the route wand key is blocked.
            event.setCancelled(true);
        }
    }
}
