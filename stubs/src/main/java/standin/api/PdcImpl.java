// Stand-in of the Paper API for building and running the plug-in without a server.
package standin.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** A persistent data container kept in memory; entities and item metas each hold one. */
public final class PdcImpl implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public PdcImpl() {}

    public PdcImpl(PdcImpl other) {
        values.putAll(other.values);
    }

    /**
     * The value is kept as given and the type argument is ignored, unlike Paper, which stores the
     * form produced by the type's toPrimitive.
     */
    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, value); }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A value stored under another type gives null here, unlike Paper, which throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }

    @Override
    public boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    @Override
    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }

    @Override
    public boolean isEmpty() { return values.isEmpty(); }

    /** Keys as "namespace:key", for YAML. */
    public Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.asString(), v));
        return out;
    }

    public static PdcImpl deserialize(Map<?, ?> map) {
        PdcImpl pdc = new PdcImpl();
        map.forEach((k, v) -> pdc.values.put(NamespacedKey.fromString(String.valueOf(k)), v));
        return pdc;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PdcImpl p && values.equals(p.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
