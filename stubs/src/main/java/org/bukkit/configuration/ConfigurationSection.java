// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/**
 * Paths are dotted ("a.b.c"). A one-argument getter falls back to the defaults' value, a getter with
 * a default argument returns that argument when the path is absent or of another type.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    /** The value at path (a section for a nested map), or def when absent. */
    Object get(String path, Object def);

    /** Sets the value; null removes it. */
    void set(String path, Object value);

    /** Creates (or replaces with) an empty section at path. */
    ConfigurationSection createSection(String path);

    String getName();

    String getCurrentPath();

    /** The matching section of the root's defaults, or null. */
    ConfigurationSection getDefaultSection();

    default Object get(String path) {
        ConfigurationSection d = getDefaultSection();
        return get(path, d == null ? null : d.get(path));
    }

    default Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key, null));
        return values;
    }

    default boolean contains(String path) { return get(path) != null; }

    default boolean isSet(String path) { return get(path, null) != null; }

    default String getString(String path) {
        Object def = get(path);
        return def == null ? null : def.toString();
    }

    default String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    default int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }

    default int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    default long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }

    default long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    default double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }

    default double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    default boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    default boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    default boolean isString(String path) { return get(path) instanceof String; }

    default boolean isList(String path) { return get(path) instanceof List; }

    default List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    default List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    /** Strings, numbers and booleans of the list as strings; empty when absent. */
    default List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    /** The maps of the list; empty when absent. */
    default List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) if (o instanceof Map<?, ?> m) result.add(m);
        }
        return result;
    }

    default boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    default ConfigurationSection getConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : null;
    }

    default ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }

    default ItemStack getItemStack(String path, ItemStack def) {
        return get(path, def) instanceof ItemStack i ? i : def;
    }
}
