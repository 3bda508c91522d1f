/*
 * Handles the NPC admin command and its tab completion, routing subcommands to the NPC manager,
 * the route editor manager and the NPC menus. After the aldaro.npc permission check, no
 * arguments or "menu" open the browser menu, and anything else dispatches on the lower-cased first
 * argument. Branches that change stored NPC data follow one order: change the NpcData, save it
 * through the manager, then respawn it. Branches that use the sender's position or a GUI accept
 * only players, while the others also run from the console.
 */
package ru.aldaro.commands;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.gui.NpcBrowserMenu;
import ru.aldaro.npc.gui.NpcEditMenu;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.npc.model.SkinSource;
import ru.aldaro.util.TextUtil;

public final class NpcCommand implements CommandExecutor, TabCompleter {

    /**
     * Subcommand names for first-argument completion, kept lower-case to match the lower-cased
     * typed prefix.
     */
    private static final List<String> SUBS = List.of(
            "menu", "create", "edit", "skin", "morph", "align",
            "respawn", "kill", "movehere", "tp", "route", "clone", "list", "delete");

    private final AldaRoPlugin plugin;

    public NpcCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // The permission check comes first, so no branch runs and no NPC is touched for an
        // unauthorised sender.
        if (!sender.hasPermission("aldaro.npc")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        // No arguments or "menu" in any case open the browser menu, and only a Player can receive
        // it.
        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new NpcBrowserMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        // Lower-cased with Locale.ROOT so matching ignores the server locale. Unmatched words fall
        // to the default subcommand list, because arrow cases never fall through.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                // Creation needs a player, because the new NPC is placed at the sender's current
                // location.
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.npc.usage-create");
                    return true;
                }
                // The id is trimmed, validated with TextUtil.isValidId and checked for uniqueness
                // before anything is created.
                String id = args[1].trim();
                if (!TextUtil.isValidId(id)) {
                    plugin.getMessages().send(player, "invalid-id");
                    return true;
                }
                if (plugin.getNpcManager().exists(id)) {
                    plugin.getMessages().send(player, "npc.already-exists", Map.of("id", id));
                    return true;
                }
                // имя: <gold>{id}</gold>; можно передать остаток как MiniMessage
                String name = args.length >= 3
                        ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                        : "<gold>" + id + "</gold>";
                // Words after the id are joined with single spaces into the display name. For
                // example, "create guard <red>Town Guard" gives "<red>Town Guard". The location is
                // cloned so the NPC holds its own Location object rather than sharing one with the
                // player.
                plugin.getNpcManager().create(id, player.getLocation().clone(), name);
                plugin.getMessages().send(player, "npc.created", Map.of("id", id));
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.npc.usage-edit");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                if (npc == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                new NpcEditMenu(plugin, player, npc).open();
            }
            case "skin" -> {
                // Needs at least the NPC id and a source type; the skin value after them is
                // optional.
                if (args.length < 3) {
                    plugin.getMessages().send(sender, "command.npc.usage-skin");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                if (npc == null) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                SkinSource src;
                try {
                    // The type is trimmed and upper-cased before the enum lookup, so "url" is
                    // looked up as URL. An unknown name throws IllegalArgumentException, which is
                    // answered with the list of skin types and leaves the NPC unchanged.
                    src = SkinSource.valueOf(args[2].trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    plugin.getMessages().send(sender, "command.npc.skin-types");
                    return true;
                }
                // Everything from the fourth argument on is joined with spaces into the value, so
                // "skin guard url a b" stores "a b". Without a fourth argument the value is set to
                // empty.
                String val = args.length >= 4
                        ? String.join(" ", Arrays.copyOfRange(args, 3, args.length))
                        : "";
                // The source and value are set first. Then the cached skin is cleared, the NPC is
                // saved and respawned. The reply says the skin is updating rather than done.
                npc.getSkin().setSource(src);
                npc.getSkin().setValue(val);
                npc.getSkin().clearCache();
                plugin.getNpcManager().save(npc);
                plugin.getNpcManager().respawn(npc);
                plugin.getMessages().send(sender, "npc.skin-updating", Map.of("id", npc.getId()));
            }
            case "morph" -> {
                if (args.length < 3) {
                    plugin.getMessages().send(sender, "command.npc.usage-morph");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                if (npc == null) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                try {
                    // The type name is upper-cased for EntityType.valueOf. Types where isAlive is
                    // false are refused before anything is changed.
                    EntityType et = EntityType.valueOf(args[2].trim().toUpperCase(Locale.ROOT));
                    if (!et.isAlive()) {
                        plugin.getMessages().send(sender, "command.npc.morph-living");
                        return true;
                    }
                    // The NPC is saved and respawned only after the type passed both checks.
                    npc.setEntityType(et);
                    plugin.getNpcManager().save(npc);
                    plugin.getNpcManager().respawn(npc);
                    plugin.getMessages().send(sender, "command.npc.morph-done",
                            "id", npc.getId(), "type", et.name());
                } catch (IllegalArgumentException e) {
                    // Reports the type as the sender typed it, not upper-cased.
                    plugin.getMessages().send(sender, "command.npc.morph-unknown", "type", args[2]);
                }
            }
            case "align" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.npc.usage-align");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                if (npc == null) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // A third argument of "yaw" in any case only snaps the rotation. Anything else, or
                // nothing, first centres the NPC on its block and then snaps the rotation.
                if (args.length >= 3 && "yaw".equalsIgnoreCase(args[2])) {
                    plugin.getNpcManager().alignRotation45(npc);
                    plugin.getMessages().send(sender, "command.npc.aligned-yaw", "id", npc.getId());
                } else {
                    plugin.getNpcManager().alignBlockCenter(npc);
                    plugin.getNpcManager().alignRotation45(npc);
                    plugin.getMessages().send(sender, "command.npc.aligned-both", "id", npc.getId());
                }
            }
            case "respawn" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.npc.usage-respawn");
                    return true;
                }
                // Respawn and kill work on the id string alone. The existence check sends an
                // unknown id to not-found before it reaches the manager's force methods.
                if (!plugin.getNpcManager().exists(args[1])) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                plugin.getNpcManager().forceKillAndRespawn(args[1]);
                plugin.getMessages().send(sender, "command.npc.respawned", "id", args[1]);
            }
            case "kill" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.npc.usage-kill");
                    return true;
                }
                if (!plugin.getNpcManager().exists(args[1])) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                plugin.getNpcManager().forceKillOnly(args[1]);
                plugin.getMessages().send(sender, "command.npc.killed", "id", args[1]);
            }
            case "movehere" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.npc.usage-movehere");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                if (npc == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // Replaces the stored location with a copy of the player's, then saves and
                // respawns the NPC at it.
                npc.setLocation(player.getLocation().clone());
                plugin.getNpcManager().save(npc);
                plugin.getNpcManager().respawn(npc);
                plugin.getMessages().send(player, "npc.moved-here", Map.of("id", npc.getId()));
            }
            case "tp" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.npc.usage-tp");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                // Rejects an unknown NPC or one with no stored location with the same not-found
                // message.
                if (npc == null || npc.getLocation() == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // The teleport target comes from getCurrentLocation for the id, not from the
                // stored location checked above.
                player.teleport(plugin.getNpcManager().getCurrentLocation(npc.getId()));
                plugin.getMessages().send(player, "npc.teleported", Map.of("id", npc.getId()));
            }
            case "route" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.npc.usage-route");
                    return true;
                }
                NpcData npc = plugin.getNpcManager().get(args[1]);
                if (npc == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // Hands the player and the NPC to the route editor manager's toggle; this branch
                // sends no reply of its own.
                plugin.getNpcRouteEditorManager().toggle(player, npc);
            }
            case "clone" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 3) {
                    plugin.getMessages().send(player, "command.npc.usage-clone");
                    return true;
                }
                // The source must exist, and the new id must be valid and unused. The copy takes
                // the new id and the player's location, leaving the source NPC as it was.
                NpcData src = plugin.getNpcManager().get(args[1]);
                if (src == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                String newId = args[2].trim();
                if (!TextUtil.isValidId(newId)) {
                    plugin.getMessages().send(player, "invalid-id");
                    return true;
                }
                if (plugin.getNpcManager().exists(newId)) {
                    plugin.getMessages().send(player, "npc.already-exists", Map.of("id", newId));
                    return true;
                }
                NpcData copy = src.copyAs(newId, player.getLocation().clone());
                // The copy is saved and then spawned, whereas changes to existing NPCs in this
                // class use respawn.
                plugin.getNpcManager().save(copy);
                plugin.getNpcManager().spawn(copy);
                plugin.getMessages().send(player, "npc.cloned",
                        Map.of("source", src.getId(), "target", newId));
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.npc.usage-delete");
                    return true;
                }
                // A false result from the manager is reported as an unknown id.
                if (plugin.getNpcManager().delete(args[1])) {
                    plugin.getMessages().send(sender, "npc.deleted", Map.of("id", args[1]));
                } else {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                }
            }
            case "list" -> {
                // Each line shows the display name with MiniMessage tags stripped and the movement
                // mode localised for the sender. With no NPCs, only the header with count 0 is
                // sent.
                Collection<NpcData> all = plugin.getNpcManager().getAll();
                plugin.getMessages().send(sender, "command.npc.list-header",
                        "count", all.size());
                for (NpcData d : all) {
                    plugin.getMessages().send(sender, "command.npc.list-item",
                            "id", d.getId(),
                            "name", TextUtil.stripMiniMessage(d.getDisplayName()),
                            "mode", plugin.getMessages().enumName(sender, d.getMovementMode()));
                }
            }
            default -> plugin.getMessages().send(sender, "command.npc.subcommands");
        }
        // Every path returns true, so Bukkit never prints the plugin.yml usage text.
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // The same permission node as the command hides all suggestions from senders who can't run
        // it.
        if (!sender.hasPermission("aldaro.npc")) return List.of();
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // All subcommands whose second argument is an existing NPC id get id suggestions,
        // including clone, whose second argument is the source id. Create is absent because it
        // takes a new id.
        if (args.length == 2
                && List.of("edit", "skin", "morph", "align", "respawn", "kill", "movehere",
                           "tp", "route", "clone", "delete")
                    .contains(args[0].toLowerCase(Locale.ROOT))) {
            return plugin.getNpcManager().getAll().stream()
                    .map(NpcData::getId)
                    .filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // The third argument of skin gets a fixed list of four source words. Every other position
        // gets an empty list.
        if (args.length == 3 && "skin".equalsIgnoreCase(args[0])) {
            return List.of("nick", "url", "base64", "mirror");
        }
        return List.of();
    }
}
