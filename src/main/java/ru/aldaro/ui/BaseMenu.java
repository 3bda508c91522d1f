/*
 * Abstract base for chest GUIs. The open method creates an inventory owned by a MenuHolder that
 * points back to this menu; redraw then clears it and calls the subclass's build, which places
 * items and registers per-slot click handlers through setButton. The handleClick method receives
 * clicks and dispatches them by slot, cancelling them unless a subclass allows them. Every helper
 * that touches the inventory needs open to have run first, because the inventory field is null
 * before that.
 */
package ru.aldaro.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.util.TextUtil;

/**
 * Base class for all inventory GUIs. Provides:
 * - slot -> click handler registry (avoids giant switch statements)
 * - localization helpers
 * - common item placement helpers
 */
public abstract class BaseMenu {

    protected final AldaRoPlugin plugin;
    protected final Player player;
    private final int size;
    private final String titleMm;
    /**
     * Maps slot to handler. It is cleared on every redraw, so a handler never outlives the item it
     * was registered with.
     */
    private final Map<Integer, Consumer<InventoryClickEvent>> clickHandlers = new HashMap<>();
    private Inventory inventory;

    protected BaseMenu(AldaRoPlugin plugin, Player player, int rows, String titleMm) {
        this.plugin = plugin;
        this.player = player;
        // Rows are clamped to 1..6 and multiplied by 9, so rows 0 gives 9 slots and rows 8 gives
        // 54.
        this.size = Math.max(1, Math.min(6, rows)) * 9;
        this.titleMm = titleMm;
    }

    /** Localized string for the menu's player (raw MiniMessage). */
    protected String tr(String key) {
        return plugin.getMessages().raw(player, key);
    }

    protected String tr(String key, Object... kvPairs) {
        return plugin.getMessages().raw(player, key, kvPairs);
    }

    /** Localized lore lines. */
    protected List<String> trList(String key, Object... kvPairs) {
        return plugin.getMessages().list(player, key, kvPairs);
    }

    /** Localized name for an enum value, e.g. trEnum(TriggerShape.BOX). */
    protected String trEnum(Enum<?> value) {
        return plugin.getMessages().enumName(player, value);
    }

    /**
     * This runs on every redraw, after all handlers were cleared, so it must register every button
     * again each time.
     */
    protected abstract void build();

    /** Override to allow clicks in the player's own inventory. Default: false. */
    public boolean allowBottomInventoryClick() {
        return false;
    }

    /** Override to allow free interaction with menu slots that have no handler. Default: false. */
    public boolean allowTopInventoryDrag() {
        return false;
    }

    /**
     * Called when the menu inventory closes; default is no-op.
     */
    public void onClose(InventoryCloseEvent event) {
        // default no-op
    }

    /**
     * Open this menu (creates inventory, builds contents, opens for player).
     */
    public void open() {
        // The holder is created first because createInventory needs it as owner; the link back
        // from holder to inventory can only be set afterwards.
        MenuHolder holder = new MenuHolder(this);
        inventory = Bukkit.createInventory(holder, size, TextUtil.parse(titleMm));
        holder.setInventory(inventory);
        // The contents are drawn before the inventory is opened, so the player never sees an empty
        // menu.
        redraw();
        player.openInventory(inventory);
    }

    /**
     * Clear inventory, redraw all buttons (e.g. after state change),
     * keeping the same inventory instance.
     */
    public void redraw() {
        // The same inventory instance is reused, so the player's open view updates in place
        // without reopening.
        clickHandlers.clear();
        inventory.clear();
        build();
    }

    /**
     * Utility: fill the border of this menu with a glass pane.
     */
    protected void fillBorder(Material material) {
        ItemStack glass = TextUtil.item(material, " ");
        // Fills the first and last rows and the first and last columns. In a 3-row menu, slot 9
        // (row 1, column 0) is filled and slot 13 (row 1, column 4) stays empty; in a 1-row menu
        // all 9 slots are filled.
        int rows = size / 9;
        for (int i = 0; i < size; i++) {
            int r = i / 9, c = i % 9;
            if (r == 0 || r == rows - 1 || c == 0 || c == 8) {
                inventory.setItem(i, glass);
            }
        }
    }

    /**
     * Utility: fill the bottom bar of this menu with a glass pane.
     */
    protected void fillBottomBar(Material material) {
        ItemStack glass = TextUtil.item(material, " ");
        // Covers the last nine slots, for example 45..53 in a 54-slot menu.
        for (int i = size - 9; i < size; i++) {
            inventory.setItem(i, glass);
        }
    }

    /**
     * Place a clickable button at the given slot with a click handler.
     * Passing {@code null} as the handler removes any existing handler.
     */
    protected void setButton(int slot, ItemStack item, Consumer<InventoryClickEvent> handler) {
        // An out-of-range slot is ignored silently: no item is placed and the existing handler is
        // left unchanged.
        if (slot < 0 || slot >= size) return;
        inventory.setItem(slot, item);
        if (handler != null) {
            clickHandlers.put(slot, handler);
        } else {
            clickHandlers.remove(slot);
        }
    }

    /** Place an item at a slot without touching click handlers. */
    protected void setRawItem(int slot, ItemStack item) {
        if (slot < 0 || slot >= size) return;
        inventory.setItem(slot, item);
    }

    protected ItemStack getRawItem(int slot) {
        if (slot < 0 || slot >= size) return null;
        return inventory.getItem(slot);
    }

    /**
     * Looks up {@link #clickHandlers} and runs the matching handler, if any.
     */
    public void handleClick(InventoryClickEvent event) {
        // Clicks outside any inventory have no clicked inventory and pass through uncancelled.
        if (event.getClickedInventory() == null) return;
        boolean isTop = event.getClickedInventory().equals(inventory);
        if (!isTop) {
            // Clicks in the player's own inventory, including shift-clicks that would move items
            // into the menu, are cancelled unless a subclass allows them.
            if (!allowBottomInventoryClick()) event.setCancelled(true);
            return;
        }
        Consumer<InventoryClickEvent> handler = clickHandlers.get(event.getSlot());
        if (handler != null) {
            // The event is cancelled before the handler runs, so the clicked item stays in place
            // whatever the handler does next.
            event.setCancelled(true);
            playClickSound();
            handler.accept(event);
        } else if (!allowTopInventoryDrag()) {
            event.setCancelled(true);
        }
    }

    protected void playClickSound() {
        // Plays the button-click sound at the player's location with volume 0.5 and pitch 1.15.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.15f);
    }

    protected int getSize() { return size; }
    protected Inventory getInventory() { return inventory; }
}
