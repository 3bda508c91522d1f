/*
 * L. Demo content on the first start, not again when content exists; M. messages by client locale, a fixed
 * language, language files in the data folder and the fallback to en_us; N. reload re-reading config,
 * languages and content; then Messages' locale matching and placeholder filling.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import ru.aldaro.ambient.model.HostilityMode;
import ru.aldaro.util.Messages;
import ru.aldaro.util.TextUtil;

class DemoLocaleReloadIT extends PluginFixture {

    /**
     * Config text that switches the demo off; callers append more settings after it, indented two
     * spaces so they stay under settings, as in NO_DEMO + "  language: ru_RU\n".
     */
    private static final String NO_DEMO = "settings:\n  demo-auto-create: false\n";

    /** Sets keys in a language file of the data folder (creating it when absent). */
    private void langFile(String name, Object... keyValues) throws Exception {
        File file = data("lang/" + name);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // keyValues is read as alternating key and value, so it needs an even length: with an odd
        // count keyValues[i + 1] runs past the end and throws. Keys already in the file that
        // aren't named keep their loaded values.
        for (int i = 0; i < keyValues.length; i += 2) yaml.set((String) keyValues[i], keyValues[i + 1]);
        yaml.save(file);
    }

    /** The chat line for a key in a given locale, prefix included. */
    private String chatIn(String locale, String key) {
        Messages m = plugin.getMessages();
        // Builds a player line the way it shows up in the output: the locale's prefix joined to
        // the message, MiniMessage tags stripped, behind the "chat: " marker, so it can be
        // compared with lastOutput().
        return "chat: " + TextUtil.stripMiniMessage(m.rawLocale(locale, "prefix") + m.rawLocale(locale, key));
    }

    @Test
    void demoContentOnFirstStartNotAgainWhenContentExists() throws Exception {
        restart("settings:\n  demo-auto-create: true\n");
        for (String file : List.of("triggers/spawn_plaza.yml", "npcs/spawn_guide.yml", "cutscenes/spawn_intro.yml",
                "quests/first_steps.yml", "dialogues/spawn_welcome.yml")) {
            assertTrue(data(file).exists(), file);
        }
        assertNotNull(plugin.getNpcManager().getPrimaryEntity("spawn_guide"));
        // The NPC file's display name is the en_us text of demo.npc.display-name, so the demo
        // content takes its wording from the English messages.
        assertEquals(plugin.getMessages().rawLocale("en_us", "demo.npc.display-name"),
                yaml("npcs/spawn_guide.yml").getString("display-name"));
        // Objectives are compared as an ordered list: watch_cutscene first, then talk_npc.
        assertEquals(List.of("watch_cutscene", "talk_npc"), plugin.getQuestManager().get("first_steps")
                .getObjectives().stream().map(o -> o.getTypeId()).toList());
        assertEquals(5, plugin.getCutsceneManager().get("spawn_intro").getKeyframes().size());

        // Two demo files are removed and the plugin restarted. Afterwards the trigger file is
        // there again, while the NPC file and the NPC stay gone, which is the result expected when
        // a start finds demo content already present.
        Files.delete(data("triggers/spawn_plaza.yml").toPath());
        Files.delete(data("npcs/spawn_guide.yml").toPath());
        restart(null);
        assertTrue(data("triggers/spawn_plaza.yml").exists());
        assertFalse(data("npcs/spawn_guide.yml").exists());
        assertFalse(plugin.getNpcManager().exists("spawn_guide"));
    }

    @Test
    void messagesFollowClientLocaleFixedLanguageAndDataFolderFiles() throws Exception {
        // Both bundled language files are in the data folder from the first start, and their
        // usage-create texts differ, so each assert below can tell which language answered.
        assertTrue(data("lang/en_US.yml").exists() && data("lang/ru_RU.yml").exists());
        assertNotEquals(plugin.getMessages().rawLocale("en_us", "command.ambient.usage-create"),
                plugin.getMessages().rawLocale("ru_ru", "command.ambient.usage-create"));
        run("ambient create");
        assertEquals(chatIn("en_us", "command.ambient.usage-create"), lastOutput());
        player.setLocale(Locale.of("ru", "RU"));
        run("ambient create");
        assertEquals(chatIn("ru_ru", "command.ambient.usage-create"), lastOutput());
        // No de_DE file exists yet, so a German client falls back to en_us.
        player.setLocale(Locale.GERMANY);
        run("ambient create");
        assertEquals(chatIn("en_us", "command.ambient.usage-create"), lastOutput());

        // The German file gets only the usage key and the English file a changed player-only text;
        // reload() makes both visible without a restart.
        langFile("de_DE.yml", "command.ambient.usage-create", "<red>Bitte /ambient create ID.");
        langFile("en_US.yml", "player-only", "<red>Players only, please.");
        plugin.getMessages().reload();
        run("ambient create");
        // The German line still carries the [AldaRo] prefix although de_DE.yml has no prefix key,
        // and the next assert gives the en_us reloaded text: keys the matched file lacks still
        // resolve.
        assertEquals("chat: [AldaRo] Bitte /ambient create ID.", lastOutput());
        assertEquals(plugin.getMessages().rawLocale("en_us", "reloaded"), plugin.getMessages().raw(player, "reloaded"));
        // The console is sent /quests, and raw for the console sender returns the edited en_US
        // text, so the console resolves to en_us.
        server.dispatchCommand(server.getConsoleSender(), "quests");
        assertEquals("<red>Players only, please.", plugin.getMessages().raw(server.getConsoleSender(), "player-only"));

        // With language: ru_RU in config, the usage line comes out in Russian after the restart.
        restart(NO_DEMO + "  language: ru_RU\n");
        run("ambient create");
        assertEquals(chatIn("ru_ru", "command.ambient.usage-create"), lastOutput());
    }

    @Test
    void reloadRereadsConfigLanguagesAndContent() throws Exception {
        // The hub's reload must pick up each of these disk changes: config switched to ru_RU, a
        // new Russian reloaded text, the ambient NPC renamed Bakers and a new quest file walk.
        run("npc create guide");
        run("ambient create market");
        player.closeInventory();
        Files.writeString(data("config.yml").toPath(), NO_DEMO + "  language: ru_RU\n");
        langFile("ru_RU.yml", "reloaded", "<green>Готово!");
        YamlConfiguration market = yaml("ambient/market.yml");
        market.set("display-name", "Bakers");
        market.save(data("ambient/market.yml"));
        Files.writeString(data("quests/walk.yml").toPath(), "display-name: Walk\n");

        run("aldaro");
        // Hub slot 25 reloads. The confirmation is the second-to-last output line, in Russian from
        // the new config and ru_RU file, and afterwards the hub is open.
        click(25);
        assertEquals("chat: [AldaRo] Готово!", output().get(output().size() - 2));
        assertEquals(text("hub.title"), menuTitle());
        assertEquals("Bakers", plugin.getAmbientNpcManager().get("market").getDisplayName());
        assertTrue(plugin.getQuestManager().exists("walk"));
        // Only one story NPC entity is left after the reload, so the guard's body isn't doubled by
        // it.
        assertEquals(1, server.getWorld().getEntities().stream().filter(plugin.getNpcManager()::isStoryNpc).count());
    }

    @Test
    void localesMatchByExactNameThenLanguageThenEnglish() throws Exception {
        // The file name has a hyphen and upper case yet matches as pt_br, so file names are
        // lowercased and - becomes _.
        langFile("pt-BR.yml", "prefix", "[pt] ");
        plugin.getMessages().reload();
        Map<Locale, String> expected = new LinkedHashMap<>();
        expected.put(Locale.US, "en_us");
        expected.put(Locale.UK, "en_us");
        expected.put(Locale.of("ru", "RU"), "ru_ru");
        // Locales without their own file fall back by language: ru_UA and plain ru to ru_ru, and
        // pt_PT below to pt_br.
        expected.put(Locale.of("ru", "UA"), "ru_ru");
        expected.put(Locale.of("ru"), "ru_ru");
        expected.put(Locale.of("pt", "BR"), "pt_br");
        expected.put(Locale.of("pt", "PT"), "pt_br");
        // Neither a file nor the language matches de_DE or ROOT, so both end at en_us, as the
        // console does.
        expected.put(Locale.GERMANY, "en_us");
        expected.put(Locale.ROOT, "en_us");
        expected.forEach((locale, match) -> {
            player.setLocale(locale);
            assertEquals(match, plugin.getMessages().resolveLocale(player), locale.toString());
        });
        assertEquals("en_us", plugin.getMessages().resolveLocale(server.getConsoleSender()));
        player.setLocale(Locale.of("pt", "PT"));
        // The pt_br file defines only prefix, so a pt_PT player's reloaded text is the en_us one.
        assertEquals(plugin.getMessages().rawLocale("en_us", "reloaded"), plugin.getMessages().raw(player, "reloaded"));
    }

    @Test
    void placeholdersFillAndMissingKeysShowAMarker() throws Exception {
        langFile("en_US.yml", "test.both", "{id} and %id% but {other}",
                "enum.hostility-mode.HOSTILE", "Angry");
        plugin.getMessages().reload();
        Messages m = plugin.getMessages();
        // Both {id} and %id% are filled; {other} gets no value and stays as written.
        assertEquals("q1 and q1 but {other}", m.raw(player, "test.both", "id", "q1"));
        // A null value fills as empty text, and a trailing name with no value after it
        // ("dangling") is ignored.
        assertEquals(" and  but x", m.raw(player, "test.both", "id", null, "other", "x", "dangling"));
        assertEquals("<red>Missing translation key: no.such.key", m.raw(player, "no.such.key"));
        assertEquals("<red>Missing translation key: ambient.default-monologues",
                m.raw(player, "ambient.default-monologues"));
        // prefix holds a plain string, yet list() gives the missing-list marker, so a single
        // string is not turned into a one-item list.
        assertEquals(List.of("<red>Missing translation list: prefix"), m.list(player, "prefix"));
        assertEquals("Angry", m.enumName(player, HostilityMode.HOSTILE));
        // A constant with no enum.hostility-mode entry shows its constant name; null shows the
        // common.none text.
        assertEquals("NEUTRAL", m.enumName(player, HostilityMode.NEUTRAL));
        assertEquals(m.raw(player, "common.none"), m.enumName(player, null));
        // 3725 seconds is 3600 + 120 + 5, so 1h 2m 5s. Zero parts are left out (3600 gives 1h),
        // negative input gives 0s, and the unit letters follow the locale, as Russian 120 seconds
        // shows.
        assertEquals("1h 2m 5s", m.formatDuration(player, 3725));
        assertEquals("1h", m.formatDuration(player, 3600));
        assertEquals("0s", m.formatDuration(player, -4));
        player.setLocale(Locale.of("ru", "RU"));
        assertEquals("2м", m.formatDuration(player, 120));
    }
}
