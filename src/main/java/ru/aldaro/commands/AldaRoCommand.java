/*
 * Handles the main admin command (alias sc) and its tab completion. The hidden _dlgclick
 * subcommand runs before the permission check, because the chat dialogue's clickable options send
 * it for ordinary players. After the aldaro.admin check, no arguments or "menu" open the main hub,
 * "reload" re-reads configuration, languages and content, and anything else sends the subcommand
 * list.
 */
package ru.aldaro.commands;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.hub.MainHubMenu;

public final class AldaRoCommand implements CommandExecutor, TabCompleter {

    /** _dlgclick is left out on purpose: it is only sent by clicks, never typed. */
    private static final List<String> SUBS = List.of("menu", "reload");

    private final AldaRoPlugin plugin;

    public AldaRoCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // "/sc _dlgclick <token> <optionId>"; the renderer itself answers a stale token with
        // dialogue.expired, and a click with parts missing counts as expired too.
        if (args.length > 0 && "_dlgclick".equals(args[0])) {
            if (!(sender instanceof Player player)) {
                plugin.getMessages().send(sender, "player-only");
            } else if (args.length < 3) {
                plugin.getMessages().send(player, "dialogue.expired");
            } else {
                plugin.getDialogueManager().getChatRenderer().handleClick(player, args[1], args[2]);
            }
            return true;
        }

        if (!sender.hasPermission("aldaro.admin")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new MainHubMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // The same pair as the hub's reload button.
                plugin.reloadAll();
                plugin.getMessages().send(sender, "reloaded");
            }
            default -> plugin.getMessages().send(sender, "command.aldaro.subcommands");
        }
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        if (!sender.hasPermission("aldaro.admin")) return List.of();
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
