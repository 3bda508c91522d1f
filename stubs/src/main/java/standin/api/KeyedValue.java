// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffectType;

/** The value behind the registry-style constants (sounds, professions, attributes, effect types): just a key. */
public record KeyedValue(NamespacedKey key) implements Sound, Villager.Profession, Attribute, PotionEffectType {
    public static KeyedValue of(String minecraftKey) { return new KeyedValue(NamespacedKey.minecraft(minecraftKey)); }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
