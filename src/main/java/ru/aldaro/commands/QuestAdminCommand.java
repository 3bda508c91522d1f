/*
 * Handles the quest admin command and its tab completion. It creates, edits, lists and deletes
 * quest definitions, and gives, completes or resets a quest for a player through the quest
 * manager. After the aldaro.quest.admin permission check, no arguments or "menu" open the
 * admin list menu, and anything else dispatches on the lower-cased first argument. The
 * player-targeted subcommands take a quest id, then an optional player name, and fall back to the
 * sender when it is a player.
 */
package ru.aldaro.commands;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.gui.QuestAdminListMenu;
import ru.aldaro.quest.gui.QuestEditMenu;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.util.TextUtil;

public final class QuestAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Subcommand names for first-argument completion, kept lower-case to match the lower-cased
     * typed prefix.
     */
    private static final List<String> SUBS = List.of(
            "menu", "create", "edit", "give", "complete", "reset", "list", "delete");

    private final AldaRoPlugin plugin;

    public QuestAdminCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // Checked before any argument handling, so an unauthorised sender only ever gets the
        // no-permission reply.
        if (!sender.hasPermission("aldaro.quest.admin")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        // No arguments or "menu" open the admin list menu for players, and any other sender gets
        // the player-only message.
        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new QuestAdminListMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.questadmin.usage-create");
                    return true;
                }
                // The new id is trimmed, validated and checked for duplicates before the manager
                // creates the quest. The console may create quests, but only a player is opened
                // straight into the edit menu.
                String id = args[1].trim();
                if (!TextUtil.isValidId(id)) {
                    plugin.getMessages().send(sender, "invalid-id");
                    return true;
                }
                if (plugin.getQuestManager().exists(id)) {
                    plugin.getMessages().send(sender, "quest.already-exists", Map.of("id", id));
                    return true;
                }
                Quest created = plugin.getQuestManager().create(id);
                plugin.getMessages().send(sender, "quest.created", Map.of("id", id));
                if (sender instanceof Player player) {
                    new QuestEditMenu(plugin, player, created).open();
                }
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.questadmin.usage-edit");
                    return true;
                }
                Quest q = plugin.getQuestManager().get(args[1]);
                if (q == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                new QuestEditMenu(plugin, player, q).open();
            }
            case "give" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.questadmin.usage-give");
                    return true;
                }
                // The target is resolved in this order: with a third argument, Bukkit.getPlayer
                // looks up that name; otherwise the sender is used if it is a player, or null if
                // not. For example, "give intro" from the console has no target and gets the
                // player-only message.
                Player target = args.length >= 3
                        ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player p ? p : null);
                if (target == null) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                // The quest id is passed as typed without an existence check here, with true as
                // the third argument. This branch sends no reply of its own.
                plugin.getQuestManager().tryStartQuest(target, args[1], true);
            }
            case "complete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.questadmin.usage-complete");
                    return true;
                }
                // Uses the same target resolution as give; an unresolved name or a console sender
                // without a name stops here.
                Player target = args.length >= 3
                        ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player p ? p : null);
                if (target == null) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                // Like give, this passes the id unchecked and leaves any reply to the manager
                // call.
                plugin.getQuestManager().forceCompleteQuest(target, args[1]);
            }
            case "reset" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.questadmin.usage-reset");
                    return true;
                }
                // Uses the same target resolution again, before the manager resets the quest for
                // that player.
                Player target = args.length >= 3
                        ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player p ? p : null);
                if (target == null) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                plugin.getQuestManager().resetQuest(target, args[1]);
            }
            case "list" -> {
                // Each line shows the quest id, its display name with MiniMessage tags stripped,
                // and its objective count. With no quests, only the header with count 0 is sent.
                Collection<Quest> all = plugin.getQuestManager().getAll();
                plugin.getMessages().send(sender, "command.questadmin.list-header",
                        "count", all.size());
                for (Quest q : all) {
                    plugin.getMessages().send(sender, "command.questadmin.list-item",
                            "id", q.getId(),
                            "name", TextUtil.stripMiniMessage(q.getDisplayName()),
                            "objectives", q.getObjectives().size());
                }
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.questadmin.usage-delete");
                    return true;
                }
                // The manager's boolean decides the reply: false is reported as not found.
                if (plugin.getQuestManager().delete(args[1])) {
                    plugin.getMessages().send(sender, "quest.deleted", Map.of("id", args[1]));
                } else {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                }
            }
            default -> plugin.getMessages().send(sender, "command.questadmin.subcommands");
        }
        // Always returns true, so Bukkit never adds its own usage text after these replies.
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // Senders without the admin permission get no suggestions at all.
        if (!sender.hasPermission("aldaro.quest.admin")) return List.of();
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Every subcommand that takes an existing quest id gets id suggestions on the second
        // argument. Create is left out because it takes a new id.
        if (args.length == 2
                && List.of("edit", "give", "complete", "reset", "delete")
                        .contains(args[0].toLowerCase(Locale.ROOT))) {
            return plugin.getQuestManager().getAll().stream()
                    .map(Quest::getId)
                    .filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Returning an empty list rather than null means Bukkit adds no default player-name
        // suggestions, including for the optional player name of give, complete and reset.
        return List.of();
    }
}
