/*
 * Test fixture: starts the built plug-in jar in the stand-in server the way the console does
 * (PlaceholderAPI and a Vault economy present, one op player joined at spawn), a fresh server and
 * data folder for every test. Tests then act through the same player calls the console makes.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import ru.aldaro.util.Messages;

import standin.entity.StandInPlayer;
import standin.entity.StandInPlayer.Click;
import standin.server.StandInEconomy;
import standin.server.StandInServer;

public abstract class PluginFixture {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    @TempDir
    protected Path dir;
    protected StandInServer server;
    protected StandInEconomy economy;
    protected AldaRoPlugin plugin;
    protected StandInPlayer player;

    /** The demo content is created on the first tick only for tests that ask for it. */
    protected boolean demoContent() {
        return false;
    }

    /** The data folder's config.yml, written before the plug-in loads; null writes none. */
    protected String config() {
        return demoContent() ? null : "settings:\n  demo-auto-create: false\n";
    }

    @BeforeEach
    void startServer() throws Exception {
        start(config());
    }

    /** Stops the server and starts a new one on the same data folder, writing this config.yml unless null. */
    protected void restart(String config) throws Exception {
        server.shutdown();
        start(config);
    }

    private void start(String config) throws Exception {
        if (config != null) {
            Path file = dir.resolve("plugins/AldaRo/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = new StandInServer(dir.toFile());
        server.addPresencePlugin("PlaceholderAPI");
        economy = server.addVaultEconomy();
        plugin = (AldaRoPlugin) server.loadPlugin(new File(System.getProperty("aldaro.jar", "target/AldaRo.jar")));
        player = server.join("Alex");
        player.setOp(true);
        server.tick();
    }

    @AfterEach
    void stopServer() {
        server.shutdown();
    }

    protected void run(String command) {
        player.performCommand(command);
    }

    protected void tick(int ticks) {
        server.tick(ticks);
    }

    /** Everything the player received so far, one line each (chat, action bar, titles, menus, dialogs). */
    protected List<String> output() {
        return player.getOutput();
    }

    protected String lastOutput() {
        return output().isEmpty() ? "" : output().getLast();
    }

    protected String menuTitle() {
        return PLAIN.serialize(player.getOpenInventory().title());
    }

    protected ItemStack slot(int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    protected String itemName(int slot) {
        ItemStack item = slot(slot);
        ItemMeta meta = item == null ? null : item.getItemMeta();
        Component name = meta == null ? null : meta.displayName();
        return name == null ? "" : PLAIN.serialize(name);
    }

    protected void click(int slot, Click kind) {
        player.click(true, slot, kind);
    }

    protected void click(int slot) {
        click(slot, Click.LEFT);
    }

    /** Types the text into the open dialog's input and presses its first button (the prompt's confirm). */
    protected void answer(String text) {
        player.pressDialogButton(0, Map.of("value", text));
    }

    protected File data(String path) {
        return new File(plugin.getDataFolder(), path);
    }

    protected YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(data(path));
    }

    /** The visible text of a message key for the player, placeholders filled, without the prefix. */
    protected String text(String key, Object... kv) {
        return PLAIN.serialize(plugin.getMessages().component(player, key, Messages.toMap(kv), false));
    }

    /** Asserts that a line the player received holds the message's text. */
    protected void assertGot(String key, Object... kv) {
        String text = text(key, kv);
        assertTrue(output().stream().anyMatch(l -> l.contains(text)), () -> "no \"" + text + "\" in " + output());
    }

    /** Asserts that two plug-in models hold equal state, field by field through lists, maps and nested models. */
    protected static void assertSameState(Object expected, Object actual, String path) {
        if (expected instanceof List<?> a && actual instanceof List<?> b) {
            assertEquals(a.size(), b.size(), path);
            for (int i = 0; i < a.size(); i++) assertSameState(a.get(i), b.get(i), path + "[" + i + "]");
        } else if (expected instanceof Map<?, ?> a && actual instanceof Map<?, ?> b) {
            assertEquals(a.keySet(), b.keySet(), path);
            for (Object k : a.keySet()) assertSameState(a.get(k), b.get(k), path + "." + k);
        } else if (expected != null && actual != null && !expected.getClass().isEnum()
                && expected.getClass().getPackageName().startsWith("ru.aldaro")) {
            assertEquals(expected.getClass(), actual.getClass(), path);
            for (Field f : expected.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                try {
                    assertSameState(f.get(expected), f.get(actual), path + "." + f.getName());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        } else {
            assertEquals(expected, actual, path);
        }
    }
}
