// Stand-in of the Paper API for building and running the plug-in without a server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML on SnakeYAML: nested maps become sections, maps with a "==" class key become objects (ItemStack). */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setDereferenceAliases(true);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        // Writes each missing default value into this configuration itself, so it stays set after
        // saving, whereas Bukkit only merges defaults into what it dumps.
        if (options().copyDefaults() && getDefaults() != null) {
            for (String key : getDefaults().getKeys(true)) {
                Object value = getDefaults().get(key, null);
                if (!(value instanceof ConfigurationSection) && get(key, null) == null) set(key, value);
            }
        }
        StringBuilder out = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\n", -1)) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
        if (!map.isEmpty()) out.append(yaml().dump(toPlain(this)));
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        try {
            input = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        // Leaves options().header() as it was, whereas Bukkit reads the file's leading comment
        // lines back into the header when it loads.
        map.clear();
        if (input == null) return;
        if (!(input instanceof Map<?, ?> root)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            fill(this, root);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) throws ReflectiveOperationException {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m && !m.containsKey("==")) {
                fill(section.createSection(key), m);
            } else {
                section.set(key, fromPlain(e.getValue()));
            }
        }
    }

    /** Turns loaded maps with a "==" class key (inside lists and maps too) into their objects. */
    private static Object fromPlain(Object value) throws ReflectiveOperationException {
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(fromPlain(o));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey(), fromPlain(e.getValue()));
            Object type = out.remove("==");
            if (type == null) return out;
            // Needs the class named under "==" to offer a public static deserialize(Map). Bukkit's
            // serialization also accepts a registered alias, a static valueOf(Map) or a Map
            // constructor.
            return Class.forName(type.toString()).getMethod("deserialize", Map.class).invoke(null, out);
        }
        return value;
    }

    private static Object toPlain(Object value) {
        if (value instanceof ConfigurationSection s) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String key : s.getKeys(false)) out.put(key, toPlain(s.get(key, null)));
            return out;
        }
        if (value instanceof ConfigurationSerializable cs) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("==", value.getClass().getName());
            cs.serialize().forEach((k, v) -> out.put(k, toPlain(v)));
            return out;
        }
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(k, toPlain(v)));
            return out;
        }
        if (value instanceof Collection<?> c) return c.stream().map(YamlConfiguration::toPlain).toList();
        return value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file reads as empty
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
