// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
