// Stand-in server console: runs a plug-in jar in the stand-in server and acts as a player from standard input.
package standin.console;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.entity.StandInPlayer;
import standin.server.StandInServer;
import standin.skin.SkinService;
import standin.world.StandInWorld;

public final class Console {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final String HELP = """
            /<command> [args]         run a command as the current player
            console <command>         run a command as the console
            tab <partial line>        tab completion as the player (e.g. tab /npc s)
            inv | me                  the open inventory | the player's inventory, held slot, location, game mode
            click <slot> [l|r|sl|sr]  click a slot of the open inventory (clickb: of the player's inventory)
            close                     close the open inventory
            dialog                    show the open dialog (inputs with keys, buttons numbered)
            input <key> <text>        set a dialog input; press <n> presses button n; esc closes the dialog
            chat | chatclick <n>      list clickable chat pieces | click piece n
            entities                  id, type, name, location, npc_id / ambient_group
            rclick <id> | hit <id>    right-click | hit an entity
            use l|r [x y z]           use the held item at the air or at a block
            held <slot> | give <material> [amount] | drop
            sneak on|off | move <x> <y> <z> (walk) | tp <x> <y> <z> | look <yaw> <pitch>
            break <x> <y> <z> | place <x> <y> <z> (the held block)
            chunk load|unload <cx> <cz>
            quit | rejoin | player <name> (switch to, joining it if needed)
            op on|off | perm <node> true|false | locale <tag, e.g. ru_RU> | gamemode <mode>
            time <ticks> | tick <n> (run n extra ticks now)
            help | stop (or end of input)""";
    private final StandInServer server;
    private final Map<String, String> inputs = new HashMap<>();
    private StandInPlayer player;

    private Console(StandInServer server) {
        this.server = server;
    }

    /** Arguments: the plug-in jar (default plugin/target/AldaRo.jar), the server folder (default ./server). */
    public static void main(String[] args) throws Exception {
        System.setErr(System.out);
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "server"));
        server.addPresencePlugin("PlaceholderAPI");
        server.addVaultEconomy();
        server.setOutputListener((p, line) -> System.out.println("[" + p.getName() + "] " + line));
        SkinService skins = new SkinService(0);
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/AldaRo.jar");
        // An existing config is pointed at the skin service before the enable spawns NPCs; a new one right after.
        File config;
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
             Reader yml = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            config = new File(server.getServerDir(), "plugins/" + new PluginDescriptionFile(yml).getName() + "/config.yml");
        }
        if (config.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
            if (pointToSkins(yaml, skins)) yaml.save(config);
        }
        JavaPlugin plugin = server.loadPlugin(jar);
        if (plugin.isEnabled() && pointToSkins(plugin.getConfig(), skins)) plugin.saveConfig();
        Console console = new Console(server);
        console.player = server.join("Player");
        console.player.setOp(true);
        System.out.println("Console: \"Player\" joined at spawn; type help for the verbs.");
        Thread reader = new Thread(console::read, "console-input");
        reader.setDaemon(true);
        reader.start();
        server.runRealTime();
        skins.stop();
        System.exit(0);
    }

    private static boolean pointToSkins(FileConfiguration config, SkinService skins) {
        if (skins.url().equals(config.getString("npc.mineskin-url"))) return false;
        config.set("npc.mineskin-url", skins.url());
        System.out.println("Console: npc.mineskin-url now points to the local skin service, " + skins.url());
        return true;
    }

    /** Hands each line to the main thread and waits for it, so lines run in order, one tick apart at least. */
    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String l = line;
                server.getScheduler().callSyncMethod(null, () -> run(l)).get();
                if (l.trim().equals("stop")) return;
            }
        } catch (Exception e) {
            System.out.println("Console: input ended: " + e);
        }
        server.getScheduler().runTask(null, server::shutdown);
    }

    private boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return true;
        String[] a = trimmed.split("\\s+");
        // For the line "input name  Ann Lee", rest is "name  Ann Lee": everything after the first
        // word and one more character, with the spacing kept. This is why input and console take
        // their text from rest rather than from the split words.
        String rest = trimmed.contains(" ") ? line.substring(line.indexOf(a[0]) + a[0].length() + 1) : "";
        try {
            if (trimmed.startsWith("/")) {
                player.performCommand(trimmed.substring(1));
                return true;
            }
            StandInWorld world = server.getWorld();
            switch (a[0]) {
                case "help" -> System.out.println(HELP);
                case "stop" -> server.shutdown();
                case "console" -> server.dispatchCommand(server.getConsoleSender(), rest.trim());
                case "tab" -> System.out.println(server.getCommandMap().tabComplete(player, rest));
                case "inv" -> showInventory(player.getOpenInventory().getTopInventory(), player.getOpenInventory().title());
                case "me" -> showMe();
                case "click", "clickb" -> player.click(a[0].equals("click"), Integer.parseInt(a[1]), click(a));
                case "close" -> player.closeInventory();
                case "dialog" -> showDialog();
                case "input" -> inputs.put(a[1], rest.substring(rest.indexOf(a[1]) + a[1].length()).trim());
                case "press" -> {
                    // Copying before the clear hands the button a snapshot of the typed values, so
                    // the next dialog starts with no inputs.
                    Map<String, String> values = Map.copyOf(inputs);
                    inputs.clear();
                    player.pressDialogButton(Integer.parseInt(a[1]), values);
                }
                case "esc" -> {
                    inputs.clear();
                    done(player.escapeDialog());
                }
                case "chat" -> {
                    List<StandInPlayer.Clickable> list = player.getClickables();
                    for (int i = 0; i < list.size(); i++) System.out.println(i + ": " + list.get(i).text() + "  -> " + list.get(i).command());
                }
                case "chatclick" -> player.clickChatLine(Integer.parseInt(a[1]));
                case "entities" -> {
                    for (Entity e : world.getEntities()) System.out.println(e.getEntityId() + " " + e.getType() + " \"" + e.getName()
                            + "\" " + xyz(e.getLocation()) + tags(e.getPersistentDataContainer()));
                }
                case "rclick" -> player.rightClickEntity(entity(a[1]));
                case "hit" -> player.hitEntity(entity(a[1]));
                case "use" -> {
                    Block block = a.length > 4 ? world.getBlockAt(num(a[2]), num(a[3]), num(a[4])) : null;
                    player.useItem(a[1].equals("r"), block);
                }
                case "held" -> player.getInventory().setHeldItemSlot(Integer.parseInt(a[1]));
                case "give" -> {
                    Material m = Material.matchMaterial(a[1]);
                    if (m == null) System.out.println("Unknown material " + a[1]);
                    else player.getInventory().addItem(new ItemStack(m, a.length > 2 ? Integer.parseInt(a[2]) : 1));
                }
                case "drop" -> done(player.dropHeld());
                case "sneak" -> player.sneak(a[1].equals("on"));
                case "move", "tp", "look" -> {
                    Location to = player.getLocation();
                    if (a[0].equals("look")) {
                        to.setYaw(Float.parseFloat(a[1]));
                        to.setPitch(Float.parseFloat(a[2]));
                    } else {
                        to.setX(Double.parseDouble(a[1]));
                        to.setY(Double.parseDouble(a[2]));
                        to.setZ(Double.parseDouble(a[3]));
                    }
                    done(a[0].equals("tp") ? player.teleport(to) : player.move(to));
                }
                case "break" -> done(player.breakBlock(num(a[1]), num(a[2]), num(a[3])));
                case "place" -> done(player.placeBlock(num(a[1]), num(a[2]), num(a[3])));
                case "chunk" -> {
                    if (a[1].equals("load")) world.loadChunk(num(a[2]), num(a[3]));
                    else world.unloadChunk(num(a[2]), num(a[3]));
                }
                case "quit" -> server.quit(player);
                case "rejoin" -> player = server.join(player.getName());
                case "player" -> player = server.join(a[1]);
                case "op" -> player.setOp(a[1].equals("on"));
                case "perm" -> player.setPermission(a[1], Boolean.parseBoolean(a[2]));
                case "locale" -> player.setLocale(Locale.forLanguageTag(a[1].replace('_', '-')));
                case "gamemode" -> player.setGameMode(GameMode.valueOf(a[1].toUpperCase(Locale.ROOT)));
                case "time" -> world.setTime(Long.parseLong(a[1]));
                case "tick" -> server.tick(Integer.parseInt(a[1]));
                default -> System.out.println("Unknown verb " + a[0] + "; type help");
            }
        } catch (RuntimeException e) {
            System.out.println("Console: cannot do \"" + trimmed + "\": " + e + "; type help");
        }
        return true;
    }

    private Entity entity(String id) {
        Entity e = server.getWorld().getEntityById(Integer.parseInt(id));
        if (e == null) throw new IllegalArgumentException("no entity " + id);
        return e;
    }

    private static StandInPlayer.Click click(String[] a) {
        return switch (a.length > 2 ? a[2] : "l") {
            case "r" -> StandInPlayer.Click.RIGHT;
            case "sl" -> StandInPlayer.Click.SHIFT_LEFT;
            case "sr" -> StandInPlayer.Click.SHIFT_RIGHT;
            default -> StandInPlayer.Click.LEFT;
        };
    }

    private static int num(String s) { return (int) Math.floor(Double.parseDouble(s)); }

    private static void done(boolean ok) {
        if (!ok) System.out.println("(cancelled or not possible)");
    }

    private static String xyz(Location l) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    private static String tags(PersistentDataContainer pdc) {
        StringBuilder sb = new StringBuilder();
        for (NamespacedKey key : pdc.getKeys()) {
            if (key.getKey().equals("npc_id") || key.getKey().equals("ambient_group")) {
                sb.append(' ').append(key.getKey()).append('=').append(pdc.get(key, PersistentDataType.STRING));
            }
        }
        return sb.toString();
    }

    private static void showInventory(Inventory inv, Component title) {
        System.out.println("Inventory \"" + PLAIN.serialize(title) + "\" (" + inv.getSize() + " slots)");
        int fillers = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            if (it.hasItemMeta() && it.getItemMeta().hasDisplayName() && PLAIN.serialize(it.getItemMeta().displayName()).isBlank()) fillers++;
            else System.out.println(i + ": " + item(it));
        }
        if (fillers > 0) System.out.println("(and " + fillers + " blank-named filler slots)");
    }

    private static String item(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) sb.append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(PLAIN.serialize(meta.displayName())).append('"');
        if (meta != null && meta.hasLore()) for (Component line : meta.lore()) sb.append("\n      ").append(PLAIN.serialize(line));
        return sb.toString();
    }

    private void showMe() {
        Location l = player.getLocation();
        System.out.println(player.getName() + (player.isOnline() ? "" : " (offline)") + " at " + xyz(l) + " yaw "
                + Math.round(l.getYaw()) + " pitch " + Math.round(l.getPitch()) + ", " + player.getGameMode()
                + (player.isSneaking() ? ", sneaking" : "") + ", held slot " + player.getInventory().getHeldItemSlot());
        if (!player.getItemOnCursor().getType().isAir()) System.out.println("cursor: " + item(player.getItemOnCursor()));
        showInventory(player.getInventory(), Component.text(player.getName()));
    }

    private void showDialog() {
        Dialog d = player.getDialog();
        if (d == null) {
            System.out.println("No dialog open");
            return;
        }
        System.out.println("Dialog \"" + PLAIN.serialize(d.base().title()) + "\"");
        for (DialogBody body : d.base().body()) {
            if (body instanceof PlainMessageDialogBody m) System.out.println("  " + PLAIN.serialize(m.contents()));
        }
        for (DialogInput in : d.base().inputs()) {
            if (in instanceof TextDialogInput t) System.out.println("  input " + t.key() + " (" + PLAIN.serialize(t.label())
                    + "): " + inputs.getOrDefault(t.key(), t.initial()));
        }
        List<ActionButton> buttons = player.getDialogButtons();
        for (int i = 0; i < buttons.size(); i++) {
            ActionButton b = buttons.get(i);
            System.out.println("  [" + i + "] " + PLAIN.serialize(b.label())
                    + (b.tooltip() == null ? "" : " (" + PLAIN.serialize(b.tooltip()) + ")"));
        }
    }
}
