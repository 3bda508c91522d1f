/*
 * Plays a sound for one player from a loosely written name. It accepts upper-case legacy names,
 * dotted keys and namespaced keys. Vanilla names are normalized and looked up in the sound
 * registry to use the typed overload, and anything else is played by its string key.
 */
package ru.aldaro.util;

import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Plays a sound by name. Resolves legacy/Vanilla short names
 * (e.g. {@code ENTITY_PLAYER_LEVELUP}, {@code entity.player.levelup}) to a
 * {@link Sound} instance and plays it through the {@code Sound}-typed
 * {@code playSound} overload. Falls back to the {@code String}-keyed overload
 * for namespaced non-vanilla sound keys or names unknown to the registry.
 */
public final class SoundUtil {
    private SoundUtil() {}

    public static void play(Player player, String soundRaw, float volume, float pitch) {
        if (player == null || soundRaw == null || soundRaw.isBlank()) return;
        String trimmed = soundRaw.trim();
        String keyPath = trimmed.toLowerCase(Locale.ROOT);
        // A key in any namespace other than minecraft skips the registry and is played lower-cased
        // as given.
        if (keyPath.contains(":") && !keyPath.startsWith("minecraft:")) {
            // Namespaced non-vanilla key
            player.playSound(player.getLocation(), keyPath, volume, pitch);
            return;
        }
        if (keyPath.startsWith("minecraft:")) keyPath = keyPath.substring("minecraft:".length());
        // A legacy ALL_CAPS name plays the Sound constant of that name, whose key may keep
        // underscores (ENTITY_EXPERIENCE_ORB_PICKUP is entity.experience_orb.pickup). A name that
        // no constant has is tried in dotted form.
        if (!keyPath.contains(".")) {
            try {
                player.playSound(player.getLocation(), Sound.valueOf(keyPath.toUpperCase(Locale.ROOT)), volume, pitch);
                return;
            } catch (IllegalArgumentException unknown) {
                keyPath = keyPath.replace('_', '.');
            }
        }
        NamespacedKey key = NamespacedKey.minecraft(keyPath);
        Sound sound = Registry.SOUNDS.get(key);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } else {
            // Unknown to the registry — play by raw key instead.
            player.playSound(player.getLocation(), keyPath, volume, pitch);
        }
    }
}
