// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();
}
