// Stand-in server: the command map (plugin.yml commands by name and alias, permission check, tab completion).
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;

public final class StandInCommandMap {
    private final Map<String, PluginCommand> known = new LinkedHashMap<>();

    /** Registers under the name and every alias, first come first kept. */
    public void register(PluginCommand command) {
        // Only the bare name and aliases go in, unlike Bukkit's command map, which also registers
        // each command under a plugin-prefixed label (plugin:name), so a prefixed label finds no
        // command in this stub.
        known.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }

    public List<String> getCommandNames() { return new ArrayList<>(known.keySet()); }

    /** Runs "label args..." (a leading slash is dropped); false when no such command or the executor says so. */
    public boolean dispatch(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ");
        PluginCommand command = parts.length == 0 ? null : getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
            return false;
        }
        if (!permitted(sender, command)) {
            sender.sendMessage(Component.text("You do not have permission to perform this command.", NamedTextColor.RED));
            return true;
        }
        try {
            boolean ok = command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            if (!ok && !command.getUsage().isEmpty()) {
                sender.sendMessage(Component.text(command.getUsage().replace("<command>", parts[0])));
            }
            return ok;
        } catch (Throwable e) {
            StandInServer.LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + command.getPlugin().getName(), e);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            return false;
        }
    }

    /** Completes a command name, or the last argument through the command's tab completer. */
    public List<String> tabComplete(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            known.forEach((name, c) -> { if (name.startsWith(prefix) && permitted(sender, c)) out.add(name); });
            return out;
        }
        PluginCommand command = getCommand(line.substring(0, space));
        if (command == null || !permitted(sender, command)) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, line.substring(0, space), args);
    }

    private static boolean permitted(CommandSender sender, Command command) {
        String perm = command.getPermission();
        if (perm == null || perm.isEmpty()) return true;
        for (String p : perm.split(";")) if (sender.hasPermission(p)) return true;
        return false;
    }
}
