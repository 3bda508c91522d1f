/*
 * Shows a four-row menu whose six free slots hold the real equipment items of an ambient NPC
 * group. The player places, swaps or removes gear there with ordinary inventory clicks and drags.
 * Copies of the stored items are put into those slots when the menu is built, and
 * saveFromInventory copies them back. An empty or air slot removes that body part from the group's
 * equipment map, and any other item is stored as a copy. Saving runs on the save button, on the
 * clear button and on close. Each save persists the group and respawns its NPCs.
 */
package ru.aldaro.ambient.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class AmbientEquipmentMenu extends BaseMenu {

    /**
     * These are the editable item slots. Armour fills slots 10 to 13, under the paper labels in
     * slots 1 to 4. The hands are 15 and 16, under the labels in slots 6 and 7. A black pane in
     * slot 14 separates the two groups.
     */
    private static final int SLOT_HEAD = 10;
    private static final int SLOT_CHEST = 11;
    private static final int SLOT_LEGS = 12;
    private static final int SLOT_FEET = 13;
    private static final int SLOT_MAIN_HAND = 15;
    private static final int SLOT_OFF_HAND = 16;

    private final AmbientGroup group;

    public AmbientEquipmentMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "ambient.gui.equipment.title", "id", group.getId()));
        this.group = group;
    }

    /**
     * This override and allowTopInventoryDrag both return true, opening the player's own inventory
     * to clicks and allowing drags into this menu. The item slots need both, so that gear can be
     * moved in from the player's inventory.
     */
    @Override
    public boolean allowBottomInventoryClick() {
        return true;
    }

    @Override
    public boolean allowTopInventoryDrag() {
        return true;
    }

    @Override
    protected void build() {
        fillBorder(Material.GRAY_STAINED_GLASS_PANE);

        setButton(1, TextUtil.item(Material.PAPER, tr("ambient.gui.equipment.helmet")), e -> {});
        setButton(2, TextUtil.item(Material.PAPER, tr("ambient.gui.equipment.chestplate")), e -> {});
        setButton(3, TextUtil.item(Material.PAPER, tr("ambient.gui.equipment.leggings")), e -> {});
        setButton(4, TextUtil.item(Material.PAPER, tr("ambient.gui.equipment.boots")), e -> {});
        setButton(6, TextUtil.item(Material.PAPER, tr("ambient.gui.equipment.main-hand")), e -> {});
        setButton(7, TextUtil.item(Material.PAPER, tr("ambient.gui.equipment.off-hand")), e -> {});
        setButton(14, TextUtil.item(Material.BLACK_STAINED_GLASS_PANE, " "), e -> {});
        // третья строка — декоративные заглушки
        for (int s = 19; s <= 25; s++) {
            setButton(s, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        }

        // Copies are placed in the slots, so anything the player does to a displayed stack leaves
        // the stored item alone until a save writes the slot back.
        setRawItem(SLOT_HEAD, cloneOrNull(group.getEquipment().get(EquipmentSlot.HEAD)));
        setRawItem(SLOT_CHEST, cloneOrNull(group.getEquipment().get(EquipmentSlot.CHEST)));
        setRawItem(SLOT_LEGS, cloneOrNull(group.getEquipment().get(EquipmentSlot.LEGS)));
        setRawItem(SLOT_FEET, cloneOrNull(group.getEquipment().get(EquipmentSlot.FEET)));
        setRawItem(SLOT_MAIN_HAND, cloneOrNull(group.getEquipment().get(EquipmentSlot.HAND)));
        setRawItem(SLOT_OFF_HAND, cloneOrNull(group.getEquipment().get(EquipmentSlot.OFF_HAND)));

        setButton(30, TextUtil.item(Material.LIME_WOOL, tr("ambient.gui.equipment.save")), e -> {
            saveFromInventory();
            new AmbientGroupEditMenu(plugin, player, group).open();
        });
        // Empties all six item slots and saves at once. The menu stays open, so the player sees
        // the cleared slots.
        setButton(32, TextUtil.item(Material.BARRIER, tr("ambient.gui.equipment.clear")), e -> {
            setRawItem(SLOT_HEAD, null);
            setRawItem(SLOT_CHEST, null);
            setRawItem(SLOT_LEGS, null);
            setRawItem(SLOT_FEET, null);
            setRawItem(SLOT_MAIN_HAND, null);
            setRawItem(SLOT_OFF_HAND, null);
            saveFromInventory();
        });
    }

    /** Закрытие — то же сохранение. */
    @Override
    public void onClose(InventoryCloseEvent event) {
        // Closing saves as well, so gear placed before leaving by Escape is kept.
        saveFromInventory();
    }

    /**
     * Each equipment key must stay paired with the slot constant that build uses for it. A
     * mismatch would move items between body parts on every save.
     */
    private void saveFromInventory() {
        putOrRemove(EquipmentSlot.HEAD, getRawItem(SLOT_HEAD));
        putOrRemove(EquipmentSlot.CHEST, getRawItem(SLOT_CHEST));
        putOrRemove(EquipmentSlot.LEGS, getRawItem(SLOT_LEGS));
        putOrRemove(EquipmentSlot.FEET, getRawItem(SLOT_FEET));
        putOrRemove(EquipmentSlot.HAND, getRawItem(SLOT_MAIN_HAND));
        putOrRemove(EquipmentSlot.OFF_HAND, getRawItem(SLOT_OFF_HAND));
        plugin.getAmbientNpcManager().save(group);
        plugin.getAmbientNpcManager().respawnGroup(group.getId());
    }

    private void putOrRemove(EquipmentSlot slot, ItemStack item) {
        // Null and air both count as an empty slot, so the key is removed rather than air being
        // stored. A stored item is cloned so that later changes to the inventory stack do not
        // reach the group's map.
        if (item == null || item.getType().isAir()) {
            group.getEquipment().remove(slot);
        } else {
            group.getEquipment().put(slot, item.clone());
        }
    }

    private static ItemStack cloneOrNull(ItemStack item) {
        // Null passes through unchanged, which leaves the slot empty for a body part with no
        // stored item.
        return item == null ? null : item.clone();
    }
}
