// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private final Inventory clicked;
    private final int slot;
    private ItemStack current;
    private final boolean right;
    private final boolean shift;

    /** clicked is null for a click outside both inventories; slot is the index inside clicked. */
    public InventoryClickEvent(InventoryView view, Inventory clicked, int slot, ItemStack current, boolean right,
                               boolean shift) {
        super(view);
        this.clicked = clicked;
        this.slot = slot;
        this.current = current;
        this.right = right;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return transaction.getPlayer(); }

    public Inventory getClickedInventory() { return clicked; }

    public int getSlot() { return slot; }

    public ItemStack getCurrentItem() { return current; }

    public void setCurrentItem(ItemStack stack) { current = stack; }

    public boolean isRightClick() { return right; }

    public boolean isLeftClick() { return !right; }

    public boolean isShiftClick() { return shift; }

    /** The console presses no number keys, so no hotbar slot takes part in a click. */
    public int getHotbarButton() { return -1; }
}
