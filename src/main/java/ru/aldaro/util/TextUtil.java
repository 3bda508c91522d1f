/*
 * Turns MiniMessage text into components and menu items, strips it to plain text, and checks ids.
 * Item names and lore lines get italic turned off, since the client shows custom item text in
 * italics otherwise. Ids are lower-case letters, digits, '_' and '-', because they become file
 * names and travel inside commands.
 */
package ru.aldaro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class TextUtil {
    private TextUtil() {}

    public static Component parse(String miniMessage) {
        return miniMessage == null ? Component.empty() : MiniMessage.miniMessage().deserialize(miniMessage);
    }

    public static ItemStack item(Material material, String name, String... lore) {
        return item(material, name, Arrays.asList(lore));
    }

    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack stack = new ItemStack(material);
        stack.editMeta(meta -> {
            meta.displayName(noItalic(name));
            if (!lore.isEmpty()) {
                List<Component> lines = new ArrayList<>();
                for (String line : lore) lines.add(noItalic(line));
                meta.lore(lines);
            }
        });
        return stack;
    }

    public static String stripMiniMessage(String miniMessage) {
        return plain(parse(miniMessage));
    }

    public static boolean isValidId(String id) {
        return id != null && id.matches("[a-z0-9_-]{1,64}");
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private static Component noItalic(String miniMessage) {
        return parse(miniMessage).decoration(TextDecoration.ITALIC, false);
    }
}
