/*
 * Lets a player edit an NPC's six equipment pieces by placing real items into six unlocked slots
 * of a four-row menu. build() copies each stored piece into its slot and surrounds the slots with
 * label and filler buttons. saveFromInventory reads the six slots back into the NPC's equipment
 * map, then saves and respawns the NPC. It runs on the save button, on the clear button and
 * whenever the menu closes, so edits persist even without pressing save. Clicks in the player's
 * own inventory and drags into the menu are allowed so items can be moved in.
 */
package ru.aldaro.npc.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class NpcEquipmentMenu extends BaseMenu {
    // Armor slots
    private static final int SLOT_HEAD     = 10;
    /**
     * Only these six indices are filled with setRawItem instead of buttons, and saveFromInventory
     * reads back exactly these. Moving one means changing both places and keeping it clear of the
     * border, the labels and the separator at 14.
     */
    private static final int SLOT_CHEST    = 11;
    private static final int SLOT_LEGS     = 12;
    private static final int SLOT_FEET     = 13;
    // Hand slots
    private static final int SLOT_MAIN_HAND = 15;
    private static final int SLOT_OFF_HAND  = 16;

    private final NpcData npc;

    public NpcEquipmentMenu(AldaRoPlugin plugin, Player player, NpcData npc) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "npc.equipment.title", "id", npc.getId()));
        this.npc = npc;
    }

    @Override
    public boolean allowBottomInventoryClick() { return true; }

    @Override
    public boolean allowTopInventoryDrag() { return true; }

    @Override
    protected void build() {
        // The border also covers the top row, so the label buttons placed next overwrite those
        // panes, leaving slot 5 as a plain pane.
        fillBorder(Material.GRAY_STAINED_GLASS_PANE);

        // Decorative labels above the equipment slots (upper row, slots 1-7)
        setButton(1, TextUtil.item(Material.PAPER, tr("npc.equipment.slot-head")), e -> {});
        setButton(2, TextUtil.item(Material.PAPER, tr("npc.equipment.slot-chest")), e -> {});
        setButton(3, TextUtil.item(Material.PAPER, tr("npc.equipment.slot-legs")), e -> {});
        setButton(4, TextUtil.item(Material.PAPER, tr("npc.equipment.slot-feet")), e -> {});
        setButton(6, TextUtil.item(Material.PAPER, tr("npc.equipment.slot-main-hand")), e -> {});
        setButton(7, TextUtil.item(Material.PAPER, tr("npc.equipment.slot-off-hand")), e -> {});

        // Visual separator between armor and hand slots
        setButton(14, TextUtil.item(Material.BLACK_STAINED_GLASS_PANE, " "), e -> {});

        // Row 3 (19-25) is purely visual filler below the editable slots
        setButton(19, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        setButton(20, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        setButton(21, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        setButton(22, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        setButton(23, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        setButton(24, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        setButton(25, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});

        // Editable equipment slots (raw items)
        setRawItem(SLOT_HEAD,      cloneOrNull(npc.getEquipment().get(EquipmentSlot.HEAD)));
        setRawItem(SLOT_CHEST,     cloneOrNull(npc.getEquipment().get(EquipmentSlot.CHEST)));
        setRawItem(SLOT_LEGS,      cloneOrNull(npc.getEquipment().get(EquipmentSlot.LEGS)));
        setRawItem(SLOT_FEET,      cloneOrNull(npc.getEquipment().get(EquipmentSlot.FEET)));
        setRawItem(SLOT_MAIN_HAND, cloneOrNull(npc.getEquipment().get(EquipmentSlot.HAND)));
        setRawItem(SLOT_OFF_HAND,  cloneOrNull(npc.getEquipment().get(EquipmentSlot.OFF_HAND)));

        // Save button — reads back all custom slots and commits
        setButton(30, TextUtil.item(Material.LIME_WOOL, tr("npc.equipment.save")),
                e -> {
                    // Commits the slot contents before switching to the edit menu.
                    saveFromInventory();
                    new NpcEditMenu(plugin, player, npc).open();
                });

        // Clear button — removes all equipment
        setButton(32, TextUtil.item(Material.BARRIER, tr("npc.equipment.clear")),
                e -> {
                    // Emptying all six slots before saving removes every piece from the NPC at
                    // once, and the menu stays open.
                    setRawItem(SLOT_HEAD, null); setRawItem(SLOT_CHEST, null);
                    setRawItem(SLOT_LEGS, null); setRawItem(SLOT_FEET, null);
                    setRawItem(SLOT_MAIN_HAND, null); setRawItem(SLOT_OFF_HAND, null);
                    saveFromInventory();
                });
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
        // Every way of closing the menu commits whatever is in the six slots.
        saveFromInventory();
    }

    private void saveFromInventory() {
        putOrRemove(EquipmentSlot.HEAD,      getRawItem(SLOT_HEAD));
        putOrRemove(EquipmentSlot.CHEST,     getRawItem(SLOT_CHEST));
        putOrRemove(EquipmentSlot.LEGS,      getRawItem(SLOT_LEGS));
        putOrRemove(EquipmentSlot.FEET,      getRawItem(SLOT_FEET));
        putOrRemove(EquipmentSlot.HAND,      getRawItem(SLOT_MAIN_HAND));
        putOrRemove(EquipmentSlot.OFF_HAND,  getRawItem(SLOT_OFF_HAND));
        // Saving and respawning after all six updates makes the live entity show the new gear in a
        // single respawn.
        plugin.getNpcManager().save(npc);
        plugin.getNpcManager().respawn(npc);
    }

    private void putOrRemove(EquipmentSlot slot, ItemStack item) {
        // Null or air removes the entry, so the map only ever holds real items. Other items are
        // stored as copies so later changes to the slot stack do not alias them.
        if (item == null || item.getType().isAir()) npc.getEquipment().remove(slot);
        else npc.getEquipment().put(slot, item.clone());
    }

    private static ItemStack cloneOrNull(ItemStack stack) {
        return stack == null ? null : stack.clone();
    }
}
