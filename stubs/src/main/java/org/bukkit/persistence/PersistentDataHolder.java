// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
