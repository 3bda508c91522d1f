// Stand-in of the Paper API for building and running the plug-in without a server.
/*
 * How dispatch finds the handler list: every event class that owns handlers declares a static
 * getHandlerList() and overrides getHandlers() to return that same list. Registration (registerEvents)
 * puts an @EventHandler method for event class E into the list of the nearest class in E's hierarchy
 * (E itself, then its superclasses) that declares a static getHandlerList(); calling an event runs
 * event.getHandlers(), which is that same list. So EntityDamageByEntityEvent (no list of its own)
 * reaches EntityDamageEvent handlers, and PlayerInteractAtEntityEvent (its own list) does not reach
 * PlayerInteractEntityEvent handlers.
 */
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private final List<RegisteredListener> listeners = new ArrayList<>();

    /** Keeps the listeners ordered by priority, in registration order within one priority. */
    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
    }

    public synchronized void unregister(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        return listeners.toArray(new RegisteredListener[0]);
    }
}
