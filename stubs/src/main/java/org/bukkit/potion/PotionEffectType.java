// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.potion;

import org.bukkit.Keyed;
import standin.api.KeyedValue;

public interface PotionEffectType extends Keyed {
    PotionEffectType BLINDNESS = KeyedValue.of("blindness");
    PotionEffectType DARKNESS = KeyedValue.of("darkness");
}
