/*
 * Test fixture: starts the built plug-in jar in the stand-in server the way the console does
 * (PlaceholderAPI and a Vault economy present, one op player joined at spawn), a fresh server and
 * data folder for every test. Tests then act through the same player calls the console makes.
 */
package ru.aldaro;

import java.io.File;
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

    @BeforeEach
    void startServer() throws Exception {
        if (!demoContent()) {
            Path config = dir.resolve("plugins/AldaRo/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, "settings:\n  demo-auto-create: false\n");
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
}
