/*
 * Reaches the economy that Vault provides, for quest money rewards, the minimum-balance trigger
 * condition and the {balance} placeholder. The economy is looked up through Vault's services
 * registration, and looked up again while none is found, because an economy plug-in may register
 * after this one enables. Without Vault or an economy, isAvailable is false, balances read 0 and
 * deposits do nothing.
 */
package ru.aldaro.hooks;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

import ru.aldaro.AldaRoPlugin;

public final class VaultHook {

    private final AldaRoPlugin plugin;
    private Economy economy;

    public VaultHook(AldaRoPlugin plugin) {
        this.plugin = plugin;
        if (isAvailable()) {
            plugin.getLogger().info("Vault economy hooked.");
        }
    }

    public boolean isAvailable() {
        // The plug-in check comes first, so Vault's classes are never touched when it is absent.
        if (economy == null && plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
            if (rsp != null) economy = rsp.getProvider();
        }
        return economy != null;
    }

    public double getBalance(Player player) {
        return isAvailable() ? economy.getBalance(player) : 0;
    }

    public void deposit(Player player, double amount) {
        if (isAvailable()) economy.depositPlayer(player, amount);
    }
}
