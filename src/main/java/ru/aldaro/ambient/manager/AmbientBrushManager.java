/*
 * Hands out and recognises brush items for an ambient NPC group. giveBrush builds an amethyst
 * shard with a localized name and lore and writes the group id into the item's persistent data
 * under the ambient_brush_group key. getGroupId and isBrush read that tag back, and removeBrush
 * clears every tagged stack from a player's inventory. giveBrush calls removeBrush first, so the
 * player ends up holding only the brush for the newest group.
 */
package ru.aldaro.ambient.manager;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.util.TextUtil;

/**
 * Кисть группы атмосферных NPC — id группы хранится в PersistentDataContainer предмета.
 */
public final class AmbientBrushManager {

    private final AldaRoPlugin plugin;
    private final NamespacedKey brushGroupKey;

    public AmbientBrushManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.brushGroupKey = new NamespacedKey(plugin, "ambient_brush_group");
    }

    public void giveBrush(Player player, AmbientGroup group) {
        removeBrush(player);
        ItemStack brush = new ItemStack(Material.AMETHYST_SHARD);
        ItemMeta meta = brush.getItemMeta();
        // If the item has no meta, the shard is given untagged and isBrush will not recognise it.
        if (meta != null) {
            meta.displayName(TextUtil.parse(
                    plugin.getMessages().raw(player, "ambient.brush.item-name", "id", group.getId())));
            List<String> loreLines = plugin.getMessages().list(player, "ambient.brush.item-lore", "id", group.getId());
            List<Component> lore = new ArrayList<>(loreLines.size());
            for (String line : loreLines) {
                lore.add(TextUtil.parse(line));
            }
            meta.lore(lore);
            meta.getPersistentDataContainer().set(brushGroupKey, PersistentDataType.STRING, group.getId());
            brush.setItemMeta(meta);
        }
        player.getInventory().addItem(brush);
        plugin.getMessages().send(player, "ambient.brush.given", "id", group.getId());
    }

    public boolean isBrush(ItemStack stack) {
        // Any item carrying the tag counts, whatever its material.
        return getGroupId(stack) != null;
    }

    public String getGroupId(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        // Returns null when the tag is absent, which is how ordinary items are told apart from
        // brushes.
        return stack.getItemMeta().getPersistentDataContainer().get(brushGroupKey, PersistentDataType.STRING);
    }

    public void removeBrush(Player player) {
        if (player == null) {
            return;
        }
        // Every slot index up to the inventory size is checked, and each tagged stack is cleared
        // regardless of which group it belongs to.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (isBrush(item)) {
                player.getInventory().setItem(i, null);
            }
        }
    }
}
