/*
 * Pairs one item with its drop chance in percent, cloning the item whenever it is set or copied
 * and keeping the chance within 0..100 through clampChance.
 */
package ru.aldaro.ambient.model;

import org.bukkit.inventory.ItemStack;

public final class LootEntry {

    private ItemStack item;
    private double chancePercent;

    public LootEntry(ItemStack item, double chancePercent) {
        this.item = item != null ? item.clone() : null;
        this.chancePercent = clampChance(chancePercent);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item != null ? item.clone() : null;
    }

    public double getChancePercent() {
        return chancePercent;
    }

    public void setChancePercent(double chancePercent) {
        this.chancePercent = clampChance(chancePercent);
    }

    public LootEntry copy() {
        // The clone passed here is cloned again by the constructor, so the new entry shares no
        // ItemStack with this one.
        return new LootEntry(item != null ? item.clone() : null, chancePercent);
    }

    private static double clampChance(double val) {
        // NaN is checked first because Math.max and Math.min would let it through. NaN gives 0.0,
        // 150 gives 100.0 and -5 gives 0.0.
        if (Double.isNaN(val)) {
            return 0.0;
        }

        return Math.max(0.0, Math.min(100.0, val));
    }
}
