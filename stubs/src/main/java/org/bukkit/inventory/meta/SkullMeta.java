// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.inventory.meta;

public interface SkullMeta extends ItemMeta {
    /** The owner's name; nothing is looked up. */
    String getOwner();

    boolean setOwner(String owner);
}
