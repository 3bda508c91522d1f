/*
 * Handles the dialogue admin command and its tab completion, routing each subcommand through the
 * plugin's dialogue manager, message sender and dialogue menus. Every call first checks the
 * aldaro.dialogue permission. Then it either opens the list menu or dispatches on the
 * lower-cased first argument. Each branch checks its arguments, looks the dialogue up, then acts,
 * and stops with its own usage or error message at the first failed check.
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
import ru.aldaro.dialogue.gui.DialogueEditMenu;
import ru.aldaro.dialogue.gui.DialogueListMenu;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.util.TextUtil;

public final class DialogueCommand implements CommandExecutor, TabCompleter {

    /**
     * Subcommand names for first-argument completion, kept lower-case because the typed prefix is
     * lower-cased before it is compared.
     */
    private static final List<String> SUBS = List.of("menu", "create", "edit", "open", "list", "delete");

    private final AldaRoPlugin plugin;

    public DialogueCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // The permission check runs before any argument handling, so an unauthorised sender only
        // sees the no-permission message, even for an empty or unknown subcommand.
        if (!sender.hasPermission("aldaro.dialogue")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        // No arguments and "menu" in any letter case both open the list menu. Only a Player can be
        // given the menu, so any other sender gets the player-only message.
        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new DialogueListMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        // Locale.ROOT keeps the lower-casing independent of the server locale, so "CREATE" matches
        // "create". Arrow cases never fall through, and any other word reaches the default
        // subcommand list.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.dialogue.usage-create");
                    return true;
                }
                // The id is trimmed and validated before the existence check, so the manager is
                // only asked to create an id that passes TextUtil.isValidId and is not taken. The
                // console may create too, but only a player is then taken into the edit menu.
                String id = args[1].trim();
                if (!TextUtil.isValidId(id)) {
                    plugin.getMessages().send(sender, "invalid-id");
                    return true;
                }
                if (plugin.getDialogueManager().exists(id)) {
                    plugin.getMessages().send(sender, "dialogue.already-exists", Map.of("id", id));
                    return true;
                }
                Dialogue created = plugin.getDialogueManager().create(id);
                plugin.getMessages().send(sender, "dialogue.created", Map.of("id", id));
                if (sender instanceof Player player) {
                    new DialogueEditMenu(plugin, player, created).open();
                }
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.dialogue.usage-edit");
                    return true;
                }
                Dialogue d = plugin.getDialogueManager().get(args[1]);
                if (d == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                new DialogueEditMenu(plugin, player, d).open();
            }
            case "open" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.dialogue.usage-open");
                    return true;
                }
                Dialogue d = plugin.getDialogueManager().get(args[1]);
                if (d == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // Opens the found dialogue for the sender through the manager, passing null for
                // its third parameter.
                plugin.getDialogueManager().open(player, d, null);
            }
            case "list" -> {
                // Works for any sender. It sends a header with the count, then one line per
                // dialogue with its id, its display mode localised for the sender and its node
                // count. With no dialogues, only the header with count 0 is sent.
                Collection<Dialogue> all = plugin.getDialogueManager().getAll();
                plugin.getMessages().send(sender, "command.dialogue.list-header",
                        "count", all.size());
                for (Dialogue d : all) {
                    plugin.getMessages().send(sender, "command.dialogue.list-item",
                            "id", d.getId(),
                            "mode", plugin.getMessages().enumName(sender, d.getDisplayMode()),
                            "nodes", d.getNodes().size());
                }
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.dialogue.usage-delete");
                    return true;
                }
                // The manager's boolean decides the reply: true reports the deletion, and false is
                // reported as an unknown id.
                if (plugin.getDialogueManager().delete(args[1])) {
                    plugin.getMessages().send(sender, "dialogue.deleted", Map.of("id", args[1]));
                } else {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                }
            }
            default -> plugin.getMessages().send(sender, "command.dialogue.subcommands");
        }
        // Every path returns true, so Bukkit never prints the command's own usage text. Usage goes
        // through the message keys instead.
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // Uses the same permission node as the command, so senders who can't run it get no
        // suggestions.
        if (!sender.hasPermission("aldaro.dialogue")) return List.of();
        // The typed prefix is matched against SUBS; for example, "De" gives ["delete"] and an
        // empty prefix gives all six names.
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Only edit, open and delete take an existing id, so only they get dialogue id
        // suggestions. Create takes a new id and gets none.
        if (args.length == 2
                && List.of("edit", "open", "delete").contains(args[0].toLowerCase(Locale.ROOT))) {
            return plugin.getDialogueManager().getAll().stream()
                    .map(Dialogue::getId)
                    .filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
