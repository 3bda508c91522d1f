// Stand-in server: the Server itself (one flat world, players, plug-in loading, ticks, console sender).
package standin.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import standin.entity.StandInPlayer;
import standin.inventory.StandInInventory;
import standin.world.StandInWorld;

/**
 * Unlike a Paper server, which reads these from server.properties or measures them, this one gives
 * fixed answers: name, versions, offline mode, 20 max players, full TPS and a 1 ms average tick
 * time.
 */
public final class StandInServer implements Server {
    public static final Logger LOG = Logger.getLogger("Server");
    private final File serverDir;
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PermissionDefault> permissionDefaults = new HashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final ConsoleCommandSender console = new Sender("CONSOLE", c -> System.out.println(plain(c)));
    private volatile Thread mainThread = Thread.currentThread();
    private volatile boolean running;
    private BiConsumer<StandInPlayer, String> outputListener;

    /** A server whose plug-ins live under serverDir/plugins; installs itself as Bukkit's server. */
    public StandInServer(File serverDir) {
        this.serverDir = serverDir;
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        for (Handler h : Logger.getLogger("").getHandlers()) h.setFormatter(new SimpleFormatter());
        worlds.add(new StandInWorld("world"));
        Bukkit.setServer(this);
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    public File getServerDir() { return serverDir; }

    public StandInCommandMap getCommandMap() { return commandMap; }

    public StandInWorld getWorld() { return (StandInWorld) worlds.getFirst(); }

    // ---- plug-ins ----

    /**
     * Loads a plug-in jar (or classes directory) as a server would: plugin.yml, its own class loader over the
     * server's, data folder plugins/<name>/, commands and permissions from plugin.yml, then onEnable.
     */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + file);
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(serverDir, "plugins/" + description.getName()), file);
        description.getCommands().forEach((name, map) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = map.get("aliases");
            if (aliases instanceof List<?> list) command.setAliases(list.stream().map(String::valueOf).toList());
            else if (aliases != null) command.setAliases(List.of(String.valueOf(aliases)));
            if (map.get("permission") != null) command.setPermission(String.valueOf(map.get("permission")));
            if (map.get("description") != null) command.setDescription(String.valueOf(map.get("description")));
            if (map.get("usage") != null) command.setUsage(String.valueOf(map.get("usage")));
            commandMap.register(command);
        });
        for (Permission p : description.getPermissions()) permissionDefaults.put(p.getName().toLowerCase(Locale.ROOT), p.getDefault());
        pluginManager.addPlugin(plugin);
        LOG.info("Loading " + description.getFullName());
        // On a real server start, every plug-in gets onLoad before any plug-in is enabled. Here
        // each plug-in is enabled right after its own onLoad, so a plug-in loaded earlier is
        // already enabled when a later one loads.
        plugin.onLoad();
        enable(plugin);
        return plugin;
    }

    private void enable(JavaPlugin plugin) {
        // A server does not write this file. Here the bStats config is created with enabled false
        // before each enable, so bStats code shaded into a plug-in finds collection switched off.
        File bStats = new File(serverDir, "plugins/bStats/config.yml");
        try {
            if (!bStats.exists()) {
                bStats.getParentFile().mkdirs();
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Could not write " + bStats, e);
        }
        LOG.info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            pluginManager.disablePlugin(plugin);
        }
    }

    /** Registers a named, enabled plug-in with no code, so getPlugin(name) finds it (PlaceholderAPI, Vault). */
    public Plugin addPresencePlugin(String name) {
        Plugin plugin = new PresencePlugin(this, name);
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Makes Vault present with an in-memory economy in the services manager; returns the economy. */
    public StandInEconomy addVaultEconomy() {
        StandInEconomy economy = new StandInEconomy();
        pluginManager.register(Economy.class, economy, addPresencePlugin("Vault"), ServicePriority.Normal);
        return economy;
    }

    /** Disables every plug-in, last loaded first. */
    public void shutdown() {
        running = false;
        List<Plugin> list = pluginManager.getPlugins();
        for (int i = list.size() - 1; i >= 0; i--) pluginManager.disablePlugin(list.get(i));
    }

    /** The plugin.yml default of a permission node; OP for an unknown node. */
    public PermissionDefault permissionDefault(String name) {
        return permissionDefaults.getOrDefault(name.toLowerCase(Locale.ROOT), PermissionDefault.OP);
    }

    // ---- players ----

    /** Joins a player by name at the spawn (the same player object again when the name joined before). */
    public StandInPlayer join(String name) {
        StandInPlayer player = players.computeIfAbsent(StandInProfile.offlineId(name),
                id -> new StandInPlayer(this, name, getWorld().getSpawnLocation()));
        if (!player.isOnline()) player.join();
        return player;
    }

    public void quit(StandInPlayer player) {
        if (player.isOnline()) player.quit();
    }

    /** Receives every line a player gets (chat, titles, menus...), e.g. for a console to print. */
    public void setOutputListener(BiConsumer<StandInPlayer, String> listener) { this.outputListener = listener; }

    public void onOutput(StandInPlayer player, String line) {
        if (outputListener != null) outputListener.accept(player, line);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    /** By exact name, else the online player whose name starts with it (ignoring case). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        // Bukkit's server picks the prefix match with the shortest name. This returns the first
        // online player, in first-join order, whose name has the prefix. For example, with
        // Alexander (joined first) and Alex2 online, "ale" gives Alexander here but Alex2 in
        // Bukkit.
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) return p;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ---- ticks ----

    /** One server tick: world clocks, then due tasks. Must run on the main thread. */
    public void tick() {
        for (World w : worlds) ((StandInWorld) w).tick();
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Runs a tick every 50 ms on the calling thread (which becomes the main thread) until shutdown() or stop(). */
    public void runRealTime() throws InterruptedException {
        mainThread = Thread.currentThread();
        running = true;
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    /** Ends runRealTime after the current tick. */
    public void stop() { running = false; }

    // ---- Server ----

    @Override
    public String getName() { return "StandIn"; }

    @Override
    public String getVersion() { return "1.0.0 (MC: 1.21.11)"; }

    @Override
    public String getMinecraftVersion() { return "1.21.11"; }

    @Override
    public boolean getOnlineMode() { return false; }

    @Override
    public int getMaxPlayers() { return 20; }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public StandInScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public ServicesManager getServicesManager() { return pluginManager; }

    public List<Plugin> getPlugins() { return pluginManager.getPlugins(); }

    @Override
    public PluginCommand getPluginCommand(String name) { return commandMap.getCommand(name); }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }

    /** A sender with the console's rights whose messages go to the given sink. */
    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) { return new Sender("Sender", feedback); }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PlayerProfile createProfile(String name) { return new StandInProfile(null, name); }

    @Override
    public PlayerProfile createProfile(UUID uuid, String name) { return new StandInProfile(uuid, name); }

    @Override
    public double[] getTPS() { return new double[] {20, 20, 20}; }

    @Override
    public double getAverageTickTime() { return 1.0; }

    @Override
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    @Override
    public Logger getLogger() { return LOG; }

    /** The console, or a feedback sender: every permission, messages to a sink. */
    private final class Sender implements ConsoleCommandSender {
        private final String name;
        private final Consumer<? super Component> sink;

        Sender(String name, Consumer<? super Component> sink) {
            this.name = name;
            this.sink = sink;
        }

        @Override
        public void sendMessage(Component message) { sink.accept(message); }

        @Override
        public String getName() { return name; }

        @Override
        public Server getServer() { return StandInServer.this; }

        /**
         * This grants every node, even one declared with default false, which Bukkit's console
         * lacks unless it is set explicitly.
         */
        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }

        @Override
        public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change the console's op state"); }
    }

    /** A plug-in that is only present (a name answering getPlugin), with no code behind it. */
    private static final class PresencePlugin implements Plugin {
        private final Server server;
        private final PluginDescriptionFile description;

        PresencePlugin(Server server, String name) {
            this.server = server;
            this.description = new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: '1.0'\nmain: none\n"));
        }

        @Override
        public File getDataFolder() { return new File(((StandInServer) server).serverDir, "plugins/" + getName()); }

        @Override
        public PluginDescriptionFile getDescription() { return description; }

        @Override
        public PluginMeta getPluginMeta() { return description; }

        @Override
        public Logger getLogger() { return Logger.getLogger(getName()); }

        @Override
        public Server getServer() { return server; }

        @Override
        public boolean isEnabled() { return true; }

        @Override
        public String getName() { return description.getName(); }

        @Override
        public void onEnable() {}

        @Override
        public void onDisable() {}
    }
}
