/*
 * Handles the cutscene admin command and its tab completion, routing subcommands to the cutscene
 * manager, the cutscene player and the cutscene menus. After the aldaro.cutscene permission
 * check, no arguments or "menu" open the list menu, and anything else dispatches on the
 * lower-cased first argument. play and stop take an optional player name and fall back to the
 * sender when it is a player, so both also run from the console.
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
import ru.aldaro.cutscene.gui.CutsceneListMenu;
import ru.aldaro.cutscene.gui.CutsceneSettingsMenu;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.util.TextUtil;

/**
 * The command and its tab completion share one instance and the aldaro.cutscene permission, so
 * completion never offers what the command would refuse.
 */
public final class CutsceneCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-word suggestions in lower case, matched by prefix against the
     * lower-cased input in onTabComplete.
     */
    private static final List<String> SUBS = List.of(
            "menu", "create", "edit", "play", "stop", "list", "delete");

    /**
     * Managers, the cutscene player and messages are looked up through the plugin each time they
     * are used.
     */
    private final AldaRoPlugin plugin;

    public CutsceneCommand(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit's own usage message is never shown; each case replies
     * itself and leaves early on bad input.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             @NotNull String[] args) {
        // The permission is checked ahead of the menu shortcut, so no part of this command runs
        // without it.
        if (!sender.hasPermission("aldaro.cutscene")) {
            plugin.getMessages().send(sender, "no-permission");
            return true;
        }

        // menu is matched case-insensitively and any further words are ignored.
        if (args.length == 0 || "menu".equalsIgnoreCase(args[0])) {
            if (sender instanceof Player player) {
                new CutsceneListMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(sender, "player-only");
            }
            return true;
        }

        // Lower-casing with Locale.ROOT keeps matching the same whatever the server's default
        // locale is.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.cutscene.usage-create");
                    return true;
                }
                // The manager's create replaces an existing cutscene, so a taken id is refused
                // here first.
                String id = args[1].trim();
                // The id is trimmed and validated only here; edit, play and delete use args[1] as
                // typed.
                if (!TextUtil.isValidId(id)) {
                    plugin.getMessages().send(sender, "invalid-id");
                    return true;
                }
                // A taken id is answered with already-exists, so create is only reached for new
                // ids.
                if (plugin.getCutsceneManager().exists(id)) {
                    plugin.getMessages().send(sender, "cutscene.already-exists", Map.of("id", id));
                    return true;
                }
                Cutscene created = plugin.getCutsceneManager().create(id);
                plugin.getMessages().send(sender, "command.cutscene.created", Map.of("id", id));
                // From the console creation ends with the message; a player is moved on to the new
                // cutscene's settings menu.
                if (sender instanceof Player player) {
                    new CutsceneSettingsMenu(plugin, player, created).open();
                }
            }
            case "edit" -> {
                if (!(sender instanceof Player player)) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                if (args.length < 2) {
                    plugin.getMessages().send(player, "command.cutscene.usage-edit");
                    return true;
                }
                // Editing needs an existing cutscene; get returns null for an unknown id, which
                // gets not-found.
                Cutscene cs = plugin.getCutsceneManager().get(args[1]);
                if (cs == null) {
                    plugin.getMessages().send(player, "not-found", Map.of("id", args[1]));
                    return true;
                }
                new CutsceneSettingsMenu(plugin, player, cs).open();
            }
            case "play" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.cutscene.usage-play");
                    return true;
                }
                // The cutscene is resolved before the target, so an unknown id is reported even
                // when no player could be found.
                Cutscene cs = plugin.getCutsceneManager().get(args[1]);
                if (cs == null) {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                    return true;
                }
                // The third word names an online player looked up through Bukkit; without it the
                // sender is the target if it is a player, and the console without a name gets
                // null.
                Player target = args.length >= 3
                        ? Bukkit.getPlayer(args[2])
                        : (sender instanceof Player p ? p : null);
                // An unmatched name and a console sender with no name both end here with the same
                // player-only message.
                if (target == null) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                // A cutscene without usable keyframes is refused by the player, which tells the
                // target itself.
                if (plugin.getCutscenePlayer().play(target, cs)) {
                    // Sent only when play returns true, so a refused cutscene produces no playing
                    // message for the sender.
                    plugin.getMessages().send(sender, "command.cutscene.playing",
                            "id", cs.getId(), "player", target.getName());
                }
            }
            case "stop" -> {
                // stop takes no cutscene id, so the optional player name sits in the second word
                // rather than the third.
                Player target = args.length >= 2
                        ? Bukkit.getPlayer(args[1])
                        : (sender instanceof Player p ? p : null);
                if (target == null) {
                    plugin.getMessages().send(sender, "player-only");
                    return true;
                }
                // Only a player with a running cutscene is stopped; otherwise the sender is told
                // by name that nothing is playing.
                if (!plugin.getCutscenePlayer().isPlaying(target.getUniqueId())) {
                    plugin.getMessages().send(sender, "command.cutscene.not-playing",
                            "player", target.getName());
                    return true;
                }
                // Stopped as an abort: the target goes back to where the cutscene started.
                plugin.getCutscenePlayer().stop(target, false, false);
                // The confirmation goes to the sender, not the target.
                plugin.getMessages().send(sender, "cutscene.stopped");
            }
            case "list" -> {
                // The header shows the total count; an empty manager yields just the header with
                // count 0.
                Collection<Cutscene> all = plugin.getCutsceneManager().getAll();
                plugin.getMessages().send(sender, "command.cutscene.list-header",
                        "count", all.size());
                for (Cutscene cs : all) {
                    // Each line gives the id, the display name without MiniMessage tags, the
                    // keyframe count and the total duration; Locale.US with one decimal always
                    // prints a dot, so 7.46 seconds shows as 7.5.
                    plugin.getMessages().send(sender, "command.cutscene.list-item",
                            "id", cs.getId(),
                            "name", TextUtil.stripMiniMessage(cs.getDisplayName()),
                            "keyframes", cs.getKeyframes().size(),
                            "duration", String.format(Locale.US, "%.1f", cs.getTotalDurationSeconds()));
                }
            }
            case "delete" -> {
                if (args.length < 2) {
                    plugin.getMessages().send(sender, "command.cutscene.usage-delete");
                    return true;
                }
                // Here the boolean from delete alone picks the reply, with no separate existence
                // check: true gives deleted, false gives not-found.
                if (plugin.getCutsceneManager().delete(args[1])) {
                    plugin.getMessages().send(sender, "cutscene.deleted", Map.of("id", args[1]));
                } else {
                    plugin.getMessages().send(sender, "not-found", Map.of("id", args[1]));
                }
            }
            // Any unmatched first word gets the subcommand list.
            default -> plugin.getMessages().send(sender, "command.cutscene.subcommands");
        }
        return true;
    }

    /**
     * Suggests subcommands for the first word and cutscene ids for the second word of edit, play
     * and delete; everything else gets an empty list.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender,
                                      @NotNull Command command,
                                      @NotNull String alias,
                                      @NotNull String[] args) {
        // No permission means no suggestions at all.
        if (!sender.hasPermission("aldaro.cutscene")) return List.of();
        if (args.length == 1) {
            // Prefix match on the lower-cased word, so p or P suggests play.
            return SUBS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // stop and play's third word take player names, yet they fall through to the empty list,
        // so Bukkit's default player-name suggestions are not offered there.
        if (args.length == 2
                && List.of("edit", "play", "delete").contains(args[0].toLowerCase(Locale.ROOT))) {
            // Ids are taken from the manager on each request and kept only if they start with the
            // lower-cased second word.
            return plugin.getCutsceneManager().getAll().stream()
                    .map(Cutscene::getId)
                    .filter(id -> id.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // Every other position gets an empty list, not null, which keeps Bukkit from suggesting
        // player names.
        return List.of();
    }
}
