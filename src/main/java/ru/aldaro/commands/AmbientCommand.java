/*
 * Handles the ambient NPC admin command and its tab completion, routing subcommands to the ambient
 * NPC manager, the spawn brush and the ambient menus. After the aldaro.ambient permission check,
 * no arguments or "menu" open the group list menu, and anything else dispatches on the
 * lower-cased first argument. respawn, kill and delete send the same replies as the group edit
 * menu's buttons; edit and brush need a player.
 */
package ru.aldaro.commands;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.gui.AmbientGroupEditMenu;
import ru.aldaro.ambient.gui.AmbientGroupListMenu;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.util.TextUtil;

/**
 * One instance answers both the command and its tab completion, and both gate on the same
 * aldaro.ambient permission, so a sender without it gets only no-permission and no suggestions.
 */
public final class AmbientCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-word suggestions, all lower-case so they can be prefix-matched against
     * the lower-cased input; menu is listed although it is handled before the switch.
     */
    private static final List<String> SUBS = List.of(
            "menu", "create", "edit", "respawn", "kill", "delete", "brush", "list");

    /**
     * Every manager and the message service are fetched from the plugin on each call rather than
     * kept in fields of this class.
     */
    private final AldaRoPlugin plugin;

    public AmbientCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text;
     * each failure sends its own message and leaves through an early return inside its case.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // This runs before the menu shortcut, so even opening the group list menu needs the
        // permission.
        if (!sender.hasPermission("aldaro.ambient")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        // The match ignores case and any words after menu, so /ambient MENU x still opens the list
        // menu.
        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new AmbientGroupListMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        // Locale.ROOT keeps lower-casing independent of the server's default locale; under a
        // Turkish default, KILL would lower-case with a dotless i, match no case and fall through
        // to default.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.ambient.usage-create");
                    return true;
                }
                // Only create trims and validates the id; the other branches pass args[1] to the
                // manager exactly as typed.
                String id = args[1].trim();
                if (!TextUtil.isValidId(id)) {
                    plugin.getMessages().send(sender, "invalid-id");
                    return true;
                }
                // Existence is tested first, so a taken id gets already-exists and create is only
                // called with new ids.
                if (plugin.getAmbientNpcManager().exists(id)) {
                    plugin.getMessages().send(sender, "command.ambient.already-exists", Map.of("id", id));
                    return true;
                }
                AmbientGroup created = plugin.getAmbientNpcManager().create(id);
                plugin.getMessages().send(sender, "command.ambient.created", Map.of("id", id));
                // A console sender gets only the created message; a player is taken straight into
                // the new group's edit menu.
                if (sender instanceof Player player) {
                    new AmbientGroupEditMenu(plugin, player, created).open();
                }
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.ambient.usage-edit");
                    return true;
                }
                // get returns null for an unknown id, which is answered with not-found instead of
                // opening a menu.
                AmbientGroup g = plugin.getAmbientNpcManager().get(args[1]);
                if (g == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                new AmbientGroupEditMenu(plugin, player, g).open();
            }
            case "respawn" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.ambient.usage-respawn");
                    return true;
                }
                // The exists check lets an unknown id get not-found before respawnGroup is ever
                // called.
                if (!plugin.getAmbientNpcManager().exists(args[1])) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                plugin.getAmbientNpcManager().respawnGroup(args[1]);
                plugin.getMessages().send(sender, "command.ambient.respawned", "id", args[1]);
            }
            case "kill" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.ambient.usage-kill");
                    return true;
                }
                if (!plugin.getAmbientNpcManager().exists(args[1])) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // This branch only calls killAllInGroup; removing the group itself is left to
                // delete.
                plugin.getAmbientNpcManager().killAllInGroup(args[1]);
                plugin.getMessages().send(sender, "command.ambient.killed", "id", args[1]);
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.ambient.usage-delete");
                    return true;
                }
                // The manager's delete also reports true for an unknown id, so existence is
                // checked first.
                if (!plugin.getAmbientNpcManager().exists(args[1])) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // The result of delete is not read because the exists check above has already
                // chosen the reply.
                plugin.getAmbientNpcManager().delete(args[1]);
                plugin.getMessages().send(sender, "command.ambient.deleted", "id", args[1]);
            }
            case "brush" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.ambient.usage-brush");
                    return true;
                }
                // The brush is bound to a group object, so an unknown id stops here with not-found
                // and no item is given.
                AmbientGroup g = plugin.getAmbientNpcManager().get(args[1]);
                if (g == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // Sends ambient.brush.given itself.
                plugin.getAmbientBrushManager().giveBrush(player, g);
            }
            case "list" -> {
                // The header carries the group count and is followed by one line per group; with
                // no groups only the header is sent, with count 0.
                Collection<AmbientGroup> all = plugin.getAmbientNpcManager().getAll();
                plugin.getMessages().send(sender, "command.ambient.list-header",
                        "count", all.size());
                for (AmbientGroup g : all) {
                    // name is the display name with MiniMessage tags stripped so chat shows plain
                    // text; spawns counts configured spawn points while loaded is the manager's
                    // count for that id, so the two numbers can differ.
                    plugin.getMessages().send(sender, "command.ambient.list-item",
                            "id", g.getId(),
                            "name", TextUtil.stripMiniMessage(g.getDisplayName()),
                            "spawns", g.getSpawns().size(),
                            "loaded", plugin.getAmbientNpcManager().getLoadedCount(g.getId()));
                }
            }
            // Any first word not matched above, such as a typo, gets the subcommand list.
            default -> plugin.getMessages().send(sender, "command.ambient.subcommands");
        }
        return true;
    }

    /**
     * Suggests subcommands for the first word and group ids for the second; every other case
     * returns an empty list rather than null, so Bukkit adds no player names.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // Without the permission nothing is suggested, matching the refusal in onCommand.
        if (!sender.hasPermission("aldaro.ambient")) return List.of();
        if (args.length == 1) {
            // Prefix match on the lower-cased word: K or k suggests kill, and an empty first word
            // suggests all eight entries.
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Only subcommands that take an existing group id get id suggestions; create is left out
        // because it wants a new id.
        if (args.length == 2
                && List.of("edit", "respawn", "kill", "delete", "brush")
                        .contains(args[0].toLowerCase(Locale.ROOT))) {
            // Ids are read from the manager on each request, so a group created or deleted a
            // moment ago is reflected at once; typing ma lists every id that starts with ma.
            return plugin.getAmbientNpcManager().getAll().stream()
                    .map(AmbientGroup::getId)
                    .filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // The third and later words get no suggestions.
        return List.of();
    }
}
