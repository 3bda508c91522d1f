/*
 * Bukkit event handlers for ambient NPCs and the spawn-point brush, all routed through the
 * plugin's ambient manager, brush manager and behavior controller. Chunk loads go to the manager.
 * Brush clicks add spawn points or end the brush session, and sneak-clicking an NPC with a brush
 * deletes its spawn point. For NPCs, the handlers block fire, report player hits to the behavior
 * controller, cancel damage to non-killable groups and replace death drops with the group's
 * experience and rolled loot. Each NPC handler first resolves the entity's group id, instance id
 * and group, and treats a missing group as a special case.
 */
package ru.aldaro.ambient.listener;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.RayTraceResult;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.gui.AmbientGroupEditMenu;
import ru.aldaro.ambient.manager.AmbientNpcManager;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.AmbientSpawnPoint;
import ru.aldaro.ambient.model.HostilityMode;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

/**
 * Core listener for ambient NPCs.
 *
 * <p>Responsibilities:
 * <ul>
 *   <li>Notify the manager when chunks load.</li>
 *   <li>Handle the placement brush (left-click finish, right-click place, sneak-click on an NPC remove).</li>
 *   <li>Prevent ambient NPCs from catching fire.</li>
 *   <li>Report player hits and cancel damage for non-killable groups.</li>
 *   <li>Replace drops and experience on death with the group's loot.</li>
 * </ul>
 */
public final class AmbientNpcListener implements Listener {
    private final AldaRoPlugin plugin;

    public AmbientNpcListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    // ==== Lifecycle ====

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Lets the manager respond to a freshly loaded chunk, for example by placing NPCs whose
        // spawns lie in it.
        plugin.getAmbientNpcManager().onChunkLoaded(event.getChunk());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A player who leaves has their brush removed so it doesn't stay in the inventory.
        plugin.getAmbientBrushManager().removeBrush(event.getPlayer());
    }

    @EventHandler
    public void onBrushDrop(PlayerDropItemEvent event) {
        if (plugin.getAmbientBrushManager().isBrush(event.getItemDrop().getItemStack())) {
            // The brush item can't be thrown away; the player gets a hint instead.
            event.setCancelled(true);
            plugin.getMessages().send(event.getPlayer(), "ambient.brush.drop-hint");
        }
    }

    // ==== Brush interactions ====

    @EventHandler
    public void onBrushInteract(PlayerInteractEvent event) {
        // Bukkit fires this event once per hand, so only the main-hand call is handled and each
        // click acts once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        String groupId = plugin.getAmbientBrushManager().getGroupId(player.getInventory().getItemInMainHand());
        // Only a main-hand brush item carries a group id; every other item passes through
        // untouched.
        if (groupId == null) return;

        // The event is cancelled before the group lookup, so a brush never breaks or uses blocks,
        // even when its group is gone.
        event.setCancelled(true);
        AmbientGroup group = plugin.getAmbientNpcManager().get(groupId);
        if (group == null) {
            // A brush whose group no longer exists is taken from the player.
            plugin.getAmbientBrushManager().removeBrush(player);
            return;
        }

        Action action = event.getAction();
        // Left click ends the session by removing the brush, reporting the group's spawn count and
        // reopening the group's edit menu.
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            plugin.getAmbientBrushManager().removeBrush(player);
            SoundUtil.play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.7f, 1.3f);
            plugin.getMessages().send(player, "ambient.brush.finished",
                    "id", group.getId(), "count", group.getSpawns().size());
            new AmbientGroupEditMenu(plugin, player, group).open();
            return;
        }
        // Right click adds one spawn point per click; a click with no block hit is still handled
        // through the ray-trace fallback.
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            Location spawnLoc = resolveTargetLocation(player, event.getClickedBlock());
            AmbientSpawnPoint sp = plugin.getAmbientNpcManager().addSpawnPoint(group, spawnLoc);
            SoundUtil.play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.6f, 1.5f);
            player.sendActionBar(TextUtil.parse(plugin.getMessages().raw(player,
                    "ambient.brush.added-actionbar", "group", group.getId(),
                    "count", group.getSpawns().size(), "instance", sp.getInstanceId())));
        }
    }

    private Location resolveTargetLocation(Player player, Block clicked) {
        if (clicked != null) {
            // The offset centres the point on top of the clicked block, and yaw + 180 turns the
            // NPC to face the player, so a player yaw of 90 gives 270.
            Location loc = clicked.getLocation().add(0.5, 1.0, 0.5);
            loc.setYaw(player.getLocation().getYaw() + 180f);
            loc.setPitch(0f);
            return loc;
        }
        // No clicked block: ray-trace to the block the player is looking at, else use the player's position
        RayTraceResult ray = player.rayTraceBlocks(16, FluidCollisionMode.NEVER);
        if (ray != null && ray.getHitBlock() != null) {
            Location loc = ray.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
            loc.setYaw(player.getLocation().getYaw() + 180f);
            loc.setPitch(0f);
            return loc;
        }
        // The last fallback keeps the player's own yaw, not the flipped one, and only levels the
        // pitch on the copy.
        Location loc = player.getLocation().clone();
        loc.setPitch(0f);
        return loc;
    }

    // ==== Entity interaction ====

    @EventHandler
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        handleNpcClick(event.getPlayer(), event.getRightClicked(), event);
    }

    @EventHandler
    public void onEntityInteractAt(PlayerInteractAtEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        // The server fires this positional event together with the plain one, which handles the
        // click; this one is only cancelled, so vanilla interaction never runs and a click acts once.
        if (plugin.getAmbientNpcManager().isAmbientNpc(event.getRightClicked())) event.setCancelled(true);
    }

    private void handleNpcClick(Player player, Entity target, Cancellable event) {
        if (!plugin.getAmbientNpcManager().isAmbientNpc(target)) return;
        // The click is cancelled for every ambient NPC, even when its group is missing or has no
        // lines, so vanilla interaction never runs.
        event.setCancelled(true);

        String groupId = plugin.getAmbientNpcManager().getGroupId(target);
        String instanceId = plugin.getAmbientNpcManager().getInstanceId(target);
        AmbientGroup group = plugin.getAmbientNpcManager().get(groupId);
        if (group == null) return;

        // Sneaking with a brush in hand removes the NPC's spawn point
        String brushGroup = plugin.getAmbientBrushManager().getGroupId(player.getInventory().getItemInMainHand());
        // A brush of any group counts here, since it is not compared with the NPC's group; removal
        // uses the NPC's own group and instance id.
        if (brushGroup != null && player.isSneaking()) {
            plugin.getAmbientNpcManager().removeSpawnPoint(group, instanceId);
            SoundUtil.play(player, "ENTITY_ITEM_BREAK", 0.7f, 1.2f);
            player.sendActionBar(TextUtil.parse(plugin.getMessages().raw(player,
                    "ambient.brush.removed-actionbar", "instance", instanceId, "group", group.getId())));
            return;
        }

        // Normal click – speak a monologue line if any exist
        if (!group.getMonologues().isEmpty()) {
            plugin.getAmbientBehaviorController().speakRandomMonologue(group, target.getLocation(), player);
        }
    }

    // ==== Damage ====

    /**
     * Ambient NPCs never catch fire, regardless of whether their group is killable.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCombust(EntityCombustEvent event) {
        if (plugin.getAmbientNpcManager().isAmbientNpc(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at HIGHEST and skips events that are already cancelled, so hits blocked earlier neither
     * trigger reactions nor reach this check.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        Entity victim = event.getEntity();
        if (!plugin.getAmbientNpcManager().isAmbientNpc(victim)) return;

        String groupId = plugin.getAmbientNpcManager().getGroupId(victim);
        String instanceId = plugin.getAmbientNpcManager().getInstanceId(victim);
        AmbientGroup group = plugin.getAmbientNpcManager().get(groupId);
        // Damage to an NPC whose group can't be resolved is always cancelled.
        if (group == null) { event.setCancelled(true); return; }

        Player attacker = resolvePlayerAttacker(event);
        // Passive groups never get hit reports, and damage without a player source, such as a
        // fall, is never reported.
        if (attacker != null && group.getHostility() != HostilityMode.PASSIVE) {
            plugin.getAmbientBehaviorController().onPlayerHit(groupId, instanceId, attacker, group);
        }

        // The hit is reported before this cancel, so non-killable NPCs still react to the attacker
        // while taking no damage.
        if (!group.isKillable()) {
            event.setCancelled(true);
        }
    }

    private Player resolvePlayerAttacker(EntityDamageEvent event) {
        // Only direct player hits and projectiles shot by a player count; a mob or dispenser
        // source yields null.
        if (!(event instanceof EntityDamageByEntityEvent byEntity)) return null;
        if (byEntity.getDamager() instanceof Player p) return p;
        if (byEntity.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player shooter) return shooter;
        return null;
    }

    // ==== Death ====

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        Entity dead = event.getEntity();
        if (!plugin.getAmbientNpcManager().isAmbientNpc(dead)) return;
        String groupId = plugin.getAmbientNpcManager().getGroupId(dead);
        String instanceId = plugin.getAmbientNpcManager().getInstanceId(dead);
        AmbientGroup group = plugin.getAmbientNpcManager().get(groupId);

        // Vanilla drops and experience are cleared first, so an NPC with no resolvable group drops
        // nothing.
        event.getDrops().clear();
        event.setDroppedExp(0);

        if (group != null) {
            event.setDroppedExp(group.getDropXp());
            // Loot is rolled fresh on each death with the thread's random source and added to the
            // emptied drop list.
            event.getDrops().addAll(AmbientNpcManager.rollLoot(group.getLootTable(), ThreadLocalRandom.current()));
        }
        // The manager is told of the death whatever the group lookup gave, including a null group.
        plugin.getAmbientNpcManager().handleInstanceDeath(groupId, instanceId);
    }
}
