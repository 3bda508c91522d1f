/*
 * Handles the player quest command: it opens the sender's quest journal, which holds the active,
 * available and completed tabs, tracking, abandoning and the HUD mode. It needs no permission and
 * takes no arguments; any other sender than a player gets the player-only message.
 */
package ru.aldaro.commands;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.gui.PlayerQuestJournalMenu;

public final class QuestsCommand implements CommandExecutor, TabCompleter {

    private final AldaRoPlugin plugin;

    public QuestsCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        if (sender instanceof Player player) {
            new PlayerQuestJournalMenu(plugin, player).open();
        } else {
            plugin.getMessages().send(sender, "player-only");
        }
        return true;
    }

    /** An empty list, not null, so Bukkit suggests no player names. */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        return List.of();
    }
}
