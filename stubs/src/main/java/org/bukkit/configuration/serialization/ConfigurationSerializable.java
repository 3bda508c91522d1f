// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Saved in YAML as its serialize() map plus a "==" key naming the class; loading calls the class's
 * static deserialize(Map) method.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
