/*
 * Handles the trigger admin command and its tab completion, routing subcommands to the trigger
 * manager, the in-world toolkit and the trigger menus. After the aldaro.trigger permission check,
 * no arguments or "menu" open the list menu, and anything else dispatches on the lower-cased first
 * argument. Branches that use the sender's position, inventory or a GUI accept only players;
 * reset takes an optional player name and falls back to the sender when it is a player.
 */
package ru.aldaro.commands;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.trigger.gui.TriggerEditMenu;
import ru.aldaro.trigger.gui.TriggerListMenu;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.util.TextUtil;

/**
 * One instance serves as both executor and tab completer, and both check aldaro.trigger before
 * doing anything else.
 */
public final class TriggerCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-word suggestions; all are lower-case so the prefix filter on the
     * lower-cased input can match them.
     */
    private static final List<String> SUBS = List.of(
            "menu", "create", "edit", "delete", "list", "tp", "wand", "reset");

    /**
     * Everything this class uses is reached through the plugin at the moment of use: the trigger
     * manager, visualizer, selection manager and messages.
     */
    private final AldaRoPlugin plugin;

    public TriggerCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true so Bukkit never prints its usage text; each case sends its own reply and
     * leaves early when a check fails.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // The permission check comes first, so without it even the menu stays closed.
        if (!sender.hasPermission("aldaro.trigger")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        // menu is matched ignoring case, and words after it are ignored.
        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new TriggerListMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        // Lower-casing uses Locale.ROOT so subcommand matching does not change with the server's
        // default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                // The new trigger is centred on the sender's position, as with the list menu's
                // create button.
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.trigger.usage-create");
                    return true;
                }
                // Only create trims and validates the id; later branches hand args[1] to the
                // manager unchanged.
                String id = args[1].trim();
                if (!TextUtil.isValidId(id)) {
                    plugin.getMessages().send(player, "invalid-id");
                    return true;
                }
                // An existing id is refused with already-exists before anything is created.
                if (plugin.getTriggerManager().exists(id)) {
                    plugin.getMessages().send(player, "trigger.already-exists", Map.of("id", id));
                    return true;
                }
                // Only the world name and the x, y and z coordinates are taken from the location;
                // the sender's yaw and pitch are not passed on.
                Location loc = player.getLocation();
                // The world name is read from the sender's current location, so the trigger lands
                // in whichever world the sender stands in.
                TriggerData created = plugin.getTriggerManager().create(
                        id, loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
                plugin.getMessages().send(player, "command.trigger.created", Map.of("id", id));
                // There is no console path in create, so the edit menu always opens for the new
                // trigger.
                new TriggerEditMenu(plugin, player, created).open();
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.trigger.usage-edit");
                    return true;
                }
                // get returns null for an unknown id, answered with not-found before the edit menu
                // could open.
                TriggerData td = plugin.getTriggerManager().get(args[1]);
                if (td == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                new TriggerEditMenu(plugin, player, td).open();
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.trigger.usage-delete");
                    return true;
                }
                // The boolean from delete decides between deleted and not-found; there is no
                // separate existence check.
                if (plugin.getTriggerManager().delete(args[1])) {
                    // As in the edit menu, the sender's visualizer goes off with the zone it drew.
                    if (sender instanceof Player player) {
                        // A console sender has no visualizer, so only a player sender's visualizer
                        // is stopped.
                        plugin.getTriggerVisualizer().stop(player.getUniqueId());
                    }
                    plugin.getMessages().send(sender, "command.trigger.deleted", Map.of("id", args[1]));
                } else {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                }
            }
            case "list" -> {
                // The header reports the trigger count; with none, only the header is sent, with
                // count 0.
                Collection<TriggerData> all = plugin.getTriggerManager().getAll();
                plugin.getMessages().send(sender, "command.trigger.list-header",
                        "count", all.size());
                for (TriggerData td : all) {
                    // Shape and status are rendered in the sender's language through enumName and
                    // raw; formatCoords receives the localized FIRST_JOIN name as its argument,
                    // the same value on every row.
                    plugin.getMessages().send(sender, "command.trigger.list-item",
                            "id", td.getId(),
                            "shape", plugin.getMessages().enumName(sender, td.getShape()),
                            "status", plugin.getMessages().raw(sender,
                                    td.isEnabled() ? "common.enabled" : "common.disabled"),
                            "coords", td.formatCoords(
                                    plugin.getMessages().enumName(sender, TriggerShape.FIRST_JOIN)));
                }
            }
            case "tp" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.trigger.usage-tp");
                    return true;
                }
                // A trigger without a teleport location is answered like an unknown id.
                TriggerData td = plugin.getTriggerManager().get(args[1]);
                // A missing trigger and a trigger whose teleport location is null both leave tp
                // null.
                Location tp = td == null ? null : td.getTeleportLocation();
                if (tp == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // tp is non-null here only if td was non-null, so the td.getId() call below cannot
                // meet a null trigger.
                player.teleport(tp);
                plugin.getMessages().send(player, "command.trigger.teleported", "id", td.getId());
            }
            case "wand" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.trigger.usage-wand");
                    return true;
                }
                // The toolkit needs an existing trigger, so an unknown id stops with not-found and
                // the inventory is left alone.
                TriggerData td = plugin.getTriggerManager().get(args[1]);
                if (td == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // Swaps the inventory for the toolkit and sends trigger.tools-enabled itself.
                plugin.getTriggerSelectionManager().giveWand(player, td);
            }
            case "reset" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.trigger.usage-reset");
                    return true;
                }
                // The id is checked before the target is resolved, so from the console /trigger
                // reset with a bad id gives not-found rather than player-only.
                if (!plugin.getTriggerManager().exists(args[1])) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // The third word names an online player looked up through Bukkit; without it a
                // player sender resets itself, and the console gets null.
                Player target = args.length >= 3
                        ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player p ? p : null);
                // An unmatched name and a nameless console call share the player-only reply.
                if (target == null) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                // Clears the once-per-player mark and the cooldown for that player only.
                plugin.getTriggerManager().resetPlayerTrigger(target, args[1]);
                // The reply goes to the sender and names both the trigger and the affected player.
                plugin.getMessages().send(sender, "command.trigger.reset",
                        "id", args[1], "player", target.getName());
            }
            // Any first word not matched above gets the subcommand list.
            default -> plugin.getMessages().send(sender, "command.trigger.subcommands");
        }
        return true;
    }

    /**
     * Suggests subcommands first, then trigger ids for subcommands that take one; all other
     * positions return an empty list rather than null.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // Without the permission nothing is suggested.
        if (!sender.hasPermission("aldaro.trigger")) return List.of();
        if (args.length == 1) {
            // Prefix match on the lower-cased first word: t suggests tp, and an empty word
            // suggests all eight entries.
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // create takes a new id and list takes none, so only these five get id suggestions;
        // reset's third word, a player name, falls through to the empty list.
        if (args.length == 2
                && List.of("edit", "delete", "tp", "wand", "reset")
                        .contains(args[0].toLowerCase(Locale.ROOT))) {
            // Ids are read from the manager on each request and filtered by the lower-cased prefix
            // of the second word.
            return plugin.getTriggerManager().getAll().stream()
                    .map(TriggerData::getId)
                    .filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // An empty list instead of null stops Bukkit from filling in online player names.
        return List.of();
    }
}
