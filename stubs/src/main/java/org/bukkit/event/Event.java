// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() { return getClass().getSimpleName(); }

    /** Fires this event through the plugin manager; false when it ended cancelled. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c && c.isCancelled());
    }
}
