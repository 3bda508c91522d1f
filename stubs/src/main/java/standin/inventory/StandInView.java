// Stand-in server: what a player has open (top inventory over the player's own).
package standin.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public record StandInView(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer, Component title)
        implements InventoryView {
}
