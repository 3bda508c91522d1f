/*
 * I. Another plug-in using AldaRoAPI (reaching the managers, registering an objective type); J. the
 * PlaceholderAPI expansion and placeholders inside texts; K. bStats set up with its four charts only when
 * enabled with an id, never sending (the stand-in's bStats config says enabled: false); and the values
 * PlaceholderResolver fills.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import ru.aldaro.api.AldaRoAPI;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.hooks.BStatsHook;
import ru.aldaro.libs.bstats.charts.CustomChart;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestObjectiveType;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;

/**
 * Each test acts through either the static AldaRoAPI façade or the plugin's own getters and checks
 * the result through the other, so both routes must reach the same managers. Content is created
 * with admin commands and GUI clicks on the fixture's player.
 */
class ApiHooksIT extends PluginFixture {

    /**
     * Prefix for the restart configs in the bStats test, so demo auto-creation stays switched off
     * while only the metrics section changes.
     */
    private static final String NO_DEMO = "settings:\n  demo-auto-create: false\n";

    /** Another plug-in's objective: done while the player holds a compass. */
    private static final class ShowCompass implements QuestObjectiveHandler {
        @Override
        public QuestObjectiveType getType() {
            // The editor's type title shows the second argument, which is the text the editor test
            // searches for. The quest file stores the first argument lowercased, as show_compass.
            return new QuestObjectiveType("Show_Compass", "Show a compass", Material.COMPASS, "Show the guard a compass", "Guard");
        }

        @Override
        public boolean isCompleted(Player player, QuestObjective objective, int progress) {
            // Objective and progress are ignored. Only the main hand counts, so a compass
            // elsewhere in the inventory does not complete the objective, and the test flips the
            // result just by setting the main hand.
            return player.getInventory().getItemInMainHand().getType() == Material.COMPASS;
        }
    }

    @Test
    void anotherPluginReachesTheManagers() {
        assertSame(plugin, AldaRoAPI.getPlugin());
        // Creating through the API both spawns a valid primary entity and writes npcs/guide.yml,
        // which the next two assertions check.
        AldaRoAPI.getNpcManager().create("guide", new Location(server.getWorld(), 4.5, 65, 4.5), "Guide");
        assertTrue(AldaRoAPI.getNpcManager().getPrimaryEntity("guide").isValid());
        assertTrue(data("npcs/guide.yml").exists());

        AldaRoAPI.getQuestManager().create("tour");
        // A start through the API is seen as ACTIVE by the plugin's own quest manager, and the
        // player gets the quest.started message with the quest's id as its name.
        assertTrue(AldaRoAPI.getQuestManager().tryStartQuest(player, "tour", true));
        assertEquals(QuestStatus.ACTIVE, plugin.getQuestManager().getStatus(player.getUniqueId(), "tour"));
        assertGot("quest.started", "name", "tour");

        Cutscene intro = AldaRoAPI.getCutsceneManager().create("intro");
        // Two keyframes are added before playing, because the play call below must return true and
        // leave the plugin's cutscene player reporting playback for this UUID.
        intro.getKeyframes().add(new CameraKeyframe(new Location(server.getWorld(), 0, 70, 0), 2));
        intro.getKeyframes().add(new CameraKeyframe(new Location(server.getWorld(), 9, 70, 0), 2));
        assertTrue(AldaRoAPI.getCutscenePlayer().play(player, intro));
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));

        AldaRoAPI.getDialogueManager().create("hello");
        assertTrue(data("dialogues/hello.yml").exists());
    }

    @Test
    void registeredObjectiveTypeJoinsTheEditorCycleAndDecidesCompletion() {
        AldaRoAPI.registerQuestObjective(new ShowCompass());
        run("questadmin create tour");
        // The loop clicks the type slot at most 20 times until the title shows the registered
        // type. A type that never joins the cycle therefore fails the assertion instead of looping
        // forever.
        click(48);
        String title = text("quest.gui.objective.type-title", "type", "Show a compass");
        for (int i = 0; i < 20 && !title.equals(itemName(10)); i++) click(10);
        assertEquals(title, itemName(10));
        // The chosen type is saved at once, under the first objective's key obj_1, without any
        // explicit save step.
        assertEquals("show_compass", yaml("quests/tour.yml").getString("objectives.obj_1.type"));

        player.closeInventory();
        plugin.getQuestManager().tryStartQuest(player, "tour", false);
        // With an empty hand, completion is refused and the quest stays active. This shows that
        // tryCompleteQuest asks the registered handler.
        assertFalse(plugin.getQuestManager().tryCompleteQuest(player, "tour"));
        player.getInventory().setItemInMainHand(new ItemStack(Material.COMPASS));
        assertTrue(plugin.getQuestManager().tryCompleteQuest(player, "tour"));
        assertEquals(QuestStatus.COMPLETED, plugin.getQuestManager().getStatus(player.getUniqueId(), "tour"));
    }

    @Test
    void placeholderExpansionAndPlaceholdersInsideTexts() {
        String all = "%aldaro_active_quests%|%aldaro_completed_quests%|%aldaro_in_cutscene%|%aldaro_tracked_quest%";
        // A fresh player gives 0 active, 0 completed, false and an empty tracked quest. A key the
        // expansion does not know is left in the text unchanged.
        assertEquals("0|0|false|", PlaceholderAPI.setPlaceholders(player, all));
        assertEquals("%aldaro_nothing%", PlaceholderAPI.setPlaceholders(player, "%aldaro_nothing%"));

        run("questadmin create tour");
        click(10);
        // The display name itself contains a placeholder. The tracked-quest placeholder returns it
        // raw, while the quest.started message expands it to "Tour 0", since nothing was completed
        // yet.
        answer("Tour %aldaro_completed_quests%");
        tick(1);
        player.closeInventory();
        run("questadmin give tour Alex");
        assertEquals("1|0|false|Tour %aldaro_completed_quests%", PlaceholderAPI.setPlaceholders(player, all));
        assertGot("quest.started", "name", "Tour 0");
        // Placeholder keys match regardless of case.
        assertEquals("1", PlaceholderAPI.setPlaceholders(player, "%ALDARO_Active_Quests%"));
    }

    @Test
    void bStatsChartsOnlyWhenEnabledWithAnId() throws Exception {
        run("questadmin create tour");
        run("npc create guide");
        BStatsHook hook = plugin.getBStatsHook();
        // The hook is active and has built its metrics with all four charts, yet metricsBase
        // reports enabled false, so nothing is sent.
        assertTrue(hook.isActive());
        Object base = field(hook.getMetrics(), "metricsBase");
        assertFalse((Boolean) field(base, "enabled"));
        Map<String, String> charts = new TreeMap<>();
        for (Object chart : (Set<?>) field(base, "customCharts")) {
            // Each chart is rendered with a no-op error handler. Its chartId and data are kept as
            // strings, and the TreeMap's equality with Map.of makes the comparison order-free.
            JsonObject json = JsonParser.parseString(((CustomChart) chart)
                    .getRequestJsonObject((message, error) -> { }, false).toString()).getAsJsonObject();
            charts.put(json.get("chartId").getAsString(), json.get("data").toString());
        }
        assertEquals(Map.of("language_mode", "{\"value\":\"auto\"}", "mcp_enabled", "{\"value\":\"false\"}",
                "total_quests", "{\"value\":1}", "total_npcs", "{\"value\":1}"), charts);

        // With metrics disabled the hook stays inactive and builds no metrics. With an id of 0, no
        // metrics are built either.
        restart(NO_DEMO + "metrics:\n  enabled: false\n");
        assertFalse(plugin.getBStatsHook().isActive());
        assertNull(plugin.getBStatsHook().getMetrics());
        restart(NO_DEMO + "metrics:\n  bstats-plugin-id: 0\n");
        assertNull(plugin.getBStatsHook().getMetrics());
    }

    /**
     * getDeclaredField searches only the runtime class itself, not its superclasses, so the field
     * must be declared there. setAccessible lets the test read private bStats fields.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    void resolverFillsPlayerServerAndQuestValues() {
        economy.depositPlayer(player, 1234.56);
        // Time 13500 ticks renders as 19:30. Tick 0 is 06:00 and 1000 ticks make an hour, so 13500
        // is 13.5 hours later.
        server.getWorld().setTime(13500);
        player.setLevel(7);
        player.setFoodLevel(15);
        run("questadmin create tour");
        player.closeInventory();
        run("questadmin give tour Alex");

        String text = plugin.getPlaceholderResolver().resolve(player,
                "{player}|{name}|{world}|{x},{y},{z}|{time}|{time_period}|{health}|{level}|{food}|{balance}"
                        + "|{active_quests}|{completed_quests}|{online}/{max_online}|%world%|{unknown}");
        // Coordinates are whole blocks, so the spawn reads 0,65,0. A balance of 1234.56 rounds to
        // 1235. %world% resolves like {world}, and {unknown} is left as written.
        assertEquals("Alex|Alex|world|0,65,0|19:30|" + text("common.time-period.evening")
                + "|20|7|15|1235|1|0|1/20|world|{unknown}", text);
        // The extra map overrides the built-in {world} and adds {npc}.
        assertEquals("Overworld Guide", plugin.getPlaceholderResolver().resolve(player, "{world} {npc}",
                Map.of("world", "Overworld", "npc", "Guide")));
        // Without a player, {player} stays literal while server values still fill. {date} becomes
        // yyyy-MM-dd and {realtime} becomes HH:mm.
        assertTrue(plugin.getPlaceholderResolver().resolve(null, "{player} {online} {date} {realtime}")
                .matches("\\{player} 1 \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        // Null text yields an empty string, not null.
        assertEquals("", plugin.getPlaceholderResolver().resolve(player, null));
    }
}
