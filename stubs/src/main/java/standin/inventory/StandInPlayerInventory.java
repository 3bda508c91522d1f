// Stand-in server: a player's inventory (0-8 hotbar, 9-35 main, 36-39 boots..helmet, 40 off hand), also its equipment.
package standin.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    private int held;

    public StandInPlayerInventory() {
        // The holder passed is null, so getHolder() gives null here, unlike Bukkit, where a
        // player's inventory returns the player as its holder.
        super(null, 41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() { return 36; }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> -1;
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = slotOf(slot) < 0 ? null : getItem(slotOf(slot));
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (slotOf(slot) >= 0) setItem(slotOf(slot), item);
    }

    @Override
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }

    @Override
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    @Override
    public void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }

    @Override
    public int getHeldItemSlot() { return held; }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
