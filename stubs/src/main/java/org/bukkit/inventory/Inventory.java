// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** null for an empty slot. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Returns what could not be removed, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean containsAtLeast(ItemStack item, int amount);

    int firstEmpty();

    void clear();

    InventoryHolder getHolder();
}
