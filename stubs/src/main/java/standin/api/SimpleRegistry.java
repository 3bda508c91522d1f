// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

/** A fixed registry of keyed values, in the order given. */
public final class SimpleRegistry<T extends Keyed> implements Registry<T> {
    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();

    public SimpleRegistry(List<T> values) {
        values.forEach(v -> entries.put(v.getKey(), v));
    }

    @Override
    public T get(NamespacedKey key) { return entries.get(key); }

    @Override
    public Iterator<T> iterator() { return entries.values().iterator(); }
}
