// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import standin.api.KeyedValue;

public interface Attribute extends Keyed {
    Attribute MAX_HEALTH = KeyedValue.of("max_health");
    Attribute SCALE = KeyedValue.of("scale");
}
