/*
 * Resolves message keys to MiniMessage strings in the language chosen for a sender. reload builds
 * the lookup state: bundled configs from the jar (or the map given to forTesting), disk configs
 * from the lang folder, the set of known locales, and an index from language prefix to locale.
 * Each lookup first maps the requested locale through matchLocale. It then tries the disk file
 * before the bundled one, then en_us, and finally returns a red missing-key marker. Placeholders
 * come from maps or key/value varargs. send and sendRaw add the prefix and parse the result into a
 * Component. Call reload after the language files or settings change.
 */
package ru.aldaro.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;

/**
 * Loads and serves localized messages. The {@code en_US} and {@code ru_RU} locales are bundled
 * in the jar; files in {@code lang/<locale>.yml} under the data folder override keys or add new locales.
 *
 * <p>Lookup precedence per locale: disk file first, then bundled resource; missing keys fall back
 * to {@code en_us}.
 */
public final class Messages {

    /**
     * Stored in normalized form; every map key in this class is normalized the same way.
     */
    public static final String DEFAULT_LOCALE = "en_us";

    /**
     * Jar resource paths. The file name becomes the locale key, so en_US.yml becomes en_us.
     */
    private static final List<String> BUNDLED_LOCALES = List.of(
            "lang/en_US.yml",
            "lang/ru_RU.yml");

    private final AldaRoPlugin plugin;
    private final File dataFolder;
    /**
     * Keyed by normalized locale. A key present here wins over the bundled one for the same
     * locale.
     */
    private final Map<String, FileConfiguration> diskConfigs = new HashMap<>();
    private final Map<String, FileConfiguration> bundledConfigs = new HashMap<>();
    /**
     * Maps a language part such as "ru" to one full available locale, so a client locale like
     * ru_UA can still resolve.
     */
    private final Map<String, String> prefixIndex = new HashMap<>();
    private final Set<String> availableLocales = new HashSet<>();

    /**
     * "auto" means each player's client locale decides; any other value fixes one locale for
     * everyone.
     */
    private String configuredLanguage = "auto";
    /**
     * Set only by the test constructor and reapplied on every reload.
     */
    private String testOverrideLanguage;

    public Messages(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
        reload();
    }

    /**
     * Test constructor: plugin is null, so reload never clears the supplied bundled configs and
     * reads no plugin config.
     */
    private Messages(File dataFolder, String configuredLanguage,
            Map<String, FileConfiguration> bundledDefaults) {
        this.plugin = null;
        this.dataFolder = dataFolder;
        this.testOverrideLanguage = normalizeLocale(configuredLanguage);
        if (bundledDefaults != null) {
            for (Map.Entry<String, FileConfiguration> entry : bundledDefaults.entrySet()) {
                bundledConfigs.put(normalizeLocale(entry.getKey()), entry.getValue());
            }
        }
        reload();
    }

    public static Messages forTesting(File dataFolder, String configuredLanguage,
            Map<String, FileConfiguration> bundledDefaults) {
        return new Messages(dataFolder, configuredLanguage, bundledDefaults);
    }

    /**
     * Rebuilds everything except test-supplied bundled configs. The prefix index must be built
     * last because it depends on availableLocales.
     */
    public void reload() {
        diskConfigs.clear();
        prefixIndex.clear();
        availableLocales.clear();

        if (plugin != null) {
            bundledConfigs.clear();

            // Load bundled locales from the jar, copying missing ones to the data folder
            for (String resourcePath : BUNDLED_LOCALES) {
                File target = new File(dataFolder, resourcePath);
                // saveResource with false only copies missing files, so user edits survive. The
                // copied files are then loaded below as disk configs. Keys missing from those
                // files fall through to the bundled copy.
                if (!target.exists()) {
                    plugin.saveResource(resourcePath, false);
                }
                // Bundled configs are always read from the jar, never from the copied file.
                try (InputStream stream = plugin.getResource(resourcePath)) {
                    if (stream != null) {
                        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(
                                new InputStreamReader(stream, StandardCharsets.UTF_8));
                        String localeKey = normalizeLocale(target.getName().replace(".yml", ""));
                        bundledConfigs.put(localeKey, cfg);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load bundled language file " + resourcePath + ": " + e.getMessage());
                }
            }
            // A blank setting normalizes to en_us, while "auto" stays "auto".
            configuredLanguage = normalizeLocale(plugin.getConfig().getString("settings.language", "auto"));
        } else {
            // Test instances use the language passed to forTesting
            configuredLanguage = testOverrideLanguage != null ? testOverrideLanguage : "auto";
        }

        // Load user-provided overrides from lang directory
        File langDir = new File(dataFolder, "lang");
        if (langDir.isDirectory()) {
            // The extension check ignores case. listFiles may return null, which is handled just
            // below.
            File[] files = langDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (files != null) {
                for (File file : files) {
                    // Drops the last four characters, the extension: pt-BR.yml becomes pt_br.
                    String localeKey = normalizeLocale(file.getName().substring(0, file.getName().length() - 4));
                    diskConfigs.put(localeKey, YamlConfiguration.loadConfiguration(file));
                }
            }
        }

        availableLocales.addAll(bundledConfigs.keySet());
        availableLocales.addAll(diskConfigs.keySet());

        // putIfAbsent keeps the first locale seen for each language. HashSet order is not fixed,
        // so for a language with several locales the winner is arbitrary.
        for (String loc : availableLocales) {
            String langPrefix = extractLanguagePrefix(loc);
            if (!langPrefix.isEmpty()) {
                prefixIndex.putIfAbsent(langPrefix, loc);
            }
        }

        // Pins en and ru to the bundled locales, so the arbitrary order above cannot send them
        // elsewhere.
        if (availableLocales.contains(DEFAULT_LOCALE))
            prefixIndex.put("en", DEFAULT_LOCALE);
        if (availableLocales.contains("ru_ru"))
            prefixIndex.put("ru", "ru_ru");
    }

    public String getConfiguredLanguage() {
        return configuredLanguage;
    }

    /**
     * The locale for lookups with no sender: the fixed language, or en_us when the setting is
     * "auto".
     */
    public String getServerLocale() {
        if ("auto".equals(configuredLanguage) || configuredLanguage.isEmpty()) {
            return DEFAULT_LOCALE;
        }
        return matchLocale(configuredLanguage);
    }

    /**
     * A fixed language beats the client locale. With "auto", a player's locale ru_RU becomes
     * "ru_RU" through toString, which matches ru_ru. Non-players get en_us.
     */
    public String resolveLocale(CommandSender sender) {
        if (!"auto".equals(configuredLanguage) && !configuredLanguage.isEmpty()) {
            return matchLocale(configuredLanguage);
        }
        if (sender instanceof Player player) {
            Locale clientLocale = player.locale();
            if (clientLocale != null) {
                return matchLocale(clientLocale.toString());
            }
        }
        return DEFAULT_LOCALE;
    }

    /**
     * Tries the exact locale, then its language prefix, then the default. For example, en_GB falls
     * back to en_us through the "en" prefix, and de_de with no German file also ends at en_us.
     */
    private String matchLocale(String candidate) {
        String norm = normalizeLocale(candidate);
        if (availableLocales.contains(norm)) {
            return norm;
        }
        String prefix = extractLanguagePrefix(norm);
        if (prefixIndex.containsKey(prefix)) {
            return prefixIndex.get(prefix);
        }
        return DEFAULT_LOCALE;
    }

    public String raw(String key) {
        return rawLocale(getServerLocale(), key);
    }

    public String raw(CommandSender sender, String key) {
        return rawLocale(resolveLocale(sender), key);
    }

    public String raw(CommandSender sender, String key, Map<String, String> placeholders) {
        return PlaceholderResolver.resolveMap(raw(sender, key), placeholders);
    }

    public String raw(CommandSender sender, String key, Object... kvPairs) {
        return PlaceholderResolver.resolveMap(raw(sender, key), toMap(kvPairs));
    }

    /**
     * The key is looked up in the matched locale first, then in en_us. A missing key yields the
     * marker text below rather than null.
     */
    public String rawLocale(String locale, String key) {
        String norm = matchLocale(locale);
        String val = getStringFromConfigs(norm, key);
        if (val != null) {
            return val;
        }
        if (!DEFAULT_LOCALE.equals(norm)) {
            val = getStringFromConfigs(DEFAULT_LOCALE, key);
            if (val != null) {
                return val;
            }
        }
        // The marker is MiniMessage, so it shows in red to whoever receives it.
        return "<red>Missing translation key: " + key;
    }

    public String rawLocale(String locale, String key, Object... kvPairs) {
        return PlaceholderResolver.resolveMap(rawLocale(locale, key), toMap(kvPairs));
    }

    /**
     * Checks only the default locale, for string or list values.
     */
    public boolean hasKey(String key) {
        return getStringFromConfigs(DEFAULT_LOCALE, key) != null || getListFromConfigs(DEFAULT_LOCALE, key) != null;
    }

    public List<String> list(CommandSender sender, String key) {
        return listLocale(resolveLocale(sender), key);
    }

    /**
     * Placeholders are applied line by line. A null or empty map returns the looked-up list
     * unchanged.
     */
    public List<String> list(CommandSender sender, String key, Map<String, String> placeholders) {
        List<String> lines = list(sender, key);
        if (placeholders == null || placeholders.isEmpty()) {
            return lines;
        }
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            out.add(PlaceholderResolver.resolveMap(line, placeholders));
        }
        return out;
    }

    public List<String> list(CommandSender sender, String key, Object... kvPairs) {
        return list(sender, key, toMap(kvPairs));
    }

    /**
     * Follows the same fallback chain as rawLocale, but only for list values; a plain string under
     * the key does not count.
     */
    public List<String> listLocale(String locale, String key) {
        String norm = matchLocale(locale);
        List<String> val = getListFromConfigs(norm, key);
        if (val != null) {
            return val;
        }
        if (!DEFAULT_LOCALE.equals(norm)) {
            val = getListFromConfigs(DEFAULT_LOCALE, key);
            if (val != null) {
                return val;
            }
        }
        return List.of("<red>Missing translation list: " + key);
    }

    /**
     * A null value gives the common.none text. A missing translation falls back to the constant
     * name instead of the marker, so labels stay readable.
     */
    public String enumName(CommandSender sender, Enum<?> value) {
        if (value == null) {
            return raw(sender, "common.none");
        }

        String key = enumTranslationKey(value);
        String norm = resolveLocale(sender);
        String val = getStringFromConfigs(norm, key);
        if (val == null && !DEFAULT_LOCALE.equals(norm)) {
            val = getStringFromConfigs(DEFAULT_LOCALE, key);
        }
        return val != null ? val : value.name();
    }

    /**
     * getDeclaringClass also covers constants that have their own bodies. For example, an enum
     * Mode nested in class QuestStep with constant ACTIVE gives enum.quest-step-mode.ACTIVE.
     */
    public static String enumTranslationKey(Enum<?> value) {
        Class<?> cls = value.getDeclaringClass();
        Class<?> enclosing = cls.getEnclosingClass();
        String prefix = enclosing != null
                ? toKebabCase(enclosing.getSimpleName()) + "-" + toKebabCase(cls.getSimpleName())
                : toKebabCase(cls.getSimpleName());
        return "enum." + prefix + "." + value.name();
    }

    /**
     * The unit suffixes come from the sender's locale. 3725 gives "1h 2m 5s" (with the default
     * units), 3600 gives "1h" after trim, and 0 or a negative value gives "0s".
     */
    public String formatDuration(CommandSender sender, long totalSeconds) {
        String hUnit = raw(sender, "common.duration.h");
        String mUnit = raw(sender, "common.duration.m");
        String sUnit = raw(sender, "common.duration.s");

        if (totalSeconds <= 0L) {
            return "0" + sUnit;
        }
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder sb = new StringBuilder();
        if (hours > 0L)
            sb.append(hours).append(hUnit).append(' ');
        if (minutes > 0L)
            sb.append(minutes).append(mUnit).append(' ');
        if (seconds > 0L || sb.isEmpty())
            sb.append(seconds).append(sUnit);
        return sb.toString().trim();
    }

    public Component component(String key, Map<String, String> placeholders, boolean withPrefix) {
        return component(null, key, placeholders, withPrefix);
    }

    /**
     * Placeholders are filled before parsing. The prefix is added only when withPrefix is true. A
     * null sender resolves like a non-player.
     */
    public Component component(CommandSender sender, String key, Map<String, String> placeholders, boolean withPrefix) {
        String text = PlaceholderResolver.resolveMap(raw(sender, key), placeholders);
        String prefix = raw(sender, "prefix");
        return TextUtil.parse(withPrefix ? prefix + text : text);
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Object... kvPairs) {
        send(sender, key, toMap(kvPairs));
    }

    /**
     * A null sender is ignored. Map placeholders are filled first. For players, the plugin's
     * resolver then gets the text and the same map. Test instances have no plugin and skip that
     * step.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        if (sender == null) {
            return;
        }
        String text = PlaceholderResolver.resolveMap(raw(sender, key), placeholders);
        if (sender instanceof Player player
                && plugin != null
                && plugin.getPlaceholderResolver() != null) {
            text = plugin.getPlaceholderResolver().resolve(player, text, placeholders);
        }
        String prefix = raw(sender, "prefix");
        sender.sendMessage(TextUtil.parse(prefix + text));
    }

    /**
     * The text is used as given, with no key lookup; only the localized prefix is added.
     */
    public void sendRaw(CommandSender sender, String miniMessage) {
        if (sender != null) {
            String prefix = raw(sender, "prefix");
            sender.sendMessage(TextUtil.parse(prefix + miniMessage));
        }
    }

    /**
     * toMap("id", "q1", "count", 3) gives {id=q1, count=3} in insertion order. A null value
     * becomes an empty string, and a repeated key keeps its last value.
     */
    public static Map<String, String> toMap(Object... kvPairs) {
        if (kvPairs == null || kvPairs.length == 0) {
            return Map.of();
        }
        Map<String, String> map = new LinkedHashMap<>();
        // A trailing key without a value is ignored
        for (int i = 0; i + 1 < kvPairs.length; i += 2) {
            String k = String.valueOf(kvPairs[i]);
            String v = kvPairs[i + 1] != null ? String.valueOf(kvPairs[i + 1]) : "";
            map.put(k, v);
        }
        return map;
    }

    /**
     * Sections and lists are skipped, so a list key never comes back as a string. If the disk file
     * lacks the key, the bundled file for the same locale is tried.
     */
    private String getStringFromConfigs(String locale, String key) {
        FileConfiguration disk = diskConfigs.get(locale);
        if (disk != null && disk.contains(key) && !disk.isConfigurationSection(key) && !disk.isList(key)) {
            return disk.getString(key);
        }

        FileConfiguration bundled = bundledConfigs.get(locale);
        if (bundled != null && bundled.contains(key) && !bundled.isConfigurationSection(key) && !bundled.isList(key)) {
            return bundled.getString(key);
        }
        return null;
    }

    private List<String> getListFromConfigs(String locale, String key) {
        FileConfiguration disk = diskConfigs.get(locale);
        if (disk != null && disk.isList(key)) {
            return disk.getStringList(key);
        }

        FileConfiguration bundled = bundledConfigs.get(locale);
        if (bundled != null && bundled.isList(key)) {
            return bundled.getStringList(key);
        }
        return null;
    }

    /**
     * "en-US " becomes en_us; null or blank also becomes en_us.
     */
    private static String normalizeLocale(String raw) {
        if (raw == null || raw.isBlank()) {
            return DEFAULT_LOCALE;
        }
        return raw.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * pt_br gives pt. With no underscore, or one at index 0, the whole string is returned.
     */
    private static String extractLanguagePrefix(String normalizedLocale) {
        int idx = normalizedLocale.indexOf('_');
        return idx > 0 ? normalizedLocale.substring(0, idx) : normalizedLocale;
    }

    /**
     * QuestStep becomes quest-step. Every capital after the first gets a hyphen, so NPCData
     * becomes n-p-c-data.
     */
    private static String toKebabCase(String camelCase) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                sb.append('-');
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }
}
