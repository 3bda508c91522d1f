// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    default void setHelmet(ItemStack helmet) { setItem(EquipmentSlot.HEAD, helmet); }

    default void setChestplate(ItemStack chestplate) { setItem(EquipmentSlot.CHEST, chestplate); }
}
