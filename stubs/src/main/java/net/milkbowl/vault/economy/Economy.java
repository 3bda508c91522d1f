// Stand-in of the Paper API for building and running the plug-in without a server.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Found through the services manager (Bukkit.getServicesManager().getRegistration(Economy.class)). */
public interface Economy {
    boolean isEnabled();

    String getName();

    String format(double amount);

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
