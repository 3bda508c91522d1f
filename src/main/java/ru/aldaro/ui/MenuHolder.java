/*
 * Ties a Bukkit inventory to the BaseMenu that built it, so code that has only the inventory can
 * reach the menu through its holder. The inventory is set after construction because the holder
 * must exist before Bukkit creates the inventory. Until setInventory runs, getInventory returns
 * null.
 */
package ru.aldaro.ui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Custom InventoryHolder used to identify our menus and link an
 * inventory back to its menu.
 */
public final class MenuHolder implements InventoryHolder {

    private final BaseMenu menu;
    private Inventory inventory;

    public MenuHolder(BaseMenu menu) {
        this.menu = menu;
    }

    public BaseMenu getMenu() {
        return menu;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }
}
