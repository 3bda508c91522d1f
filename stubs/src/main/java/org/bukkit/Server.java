// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares server lookups for players, worlds, commands, inventories, profiles and tick timing,
 * plus the scheduler and managers. It only declares methods and has no behaviour of its own.
 */
public interface Server {
    String getName();

    String getVersion();

    String getMinecraftVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    Player getPlayer(UUID id);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    List<World> getWorlds();

    World getWorld(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    PluginCommand getPluginCommand(String name);

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    CommandSender createCommandSender(Consumer<? super Component> feedback);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PlayerProfile createProfile(String name);

    PlayerProfile createProfile(UUID uuid, String name);

    double[] getTPS();

    double getAverageTickTime();

    boolean isPrimaryThread();

    Logger getLogger();
}
