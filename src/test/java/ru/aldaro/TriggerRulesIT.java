/*
 * The rules a trigger fires by: the gates (enabled, not in a cutscene, permission, required quest
 * status, each condition type, once per player, cooldown, reset), the zone shapes at their edges,
 * and trigger files that read back equal after a save.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.storage.PlayerDatabase;
import ru.aldaro.trigger.model.TriggerCondition;
import ru.aldaro.trigger.model.TriggerCondition.ConditionType;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;

/**
 * Each test gets a fresh td from gate(), which it changes in place after that first save; tryFire
 * receives td itself, so those unsaved changes still take effect.
 */
class TriggerRulesIT extends StoryFixture {

    private TriggerData td;

    @BeforeEach
    void gate() {
        // The zone is centred at 0.5, 65, 0.5 in "world"; setBox, setCenter and setWorldName later
        // change it for the zone tests.
        td = plugin.getTriggerManager().create("gate", "world", 0.5, 65, 0.5);
        // A zero cooldown lets a test fire the same trigger again at once; only the cooldown test
        // sets one.
        td.setCooldownSeconds(0);
        // fire() detects a firing by this message showing up as "chat: fired" in the output.
        td.setMessage("fired");
        plugin.getTriggerManager().save(td);
        // Quest q is what the required-quest gate and the quest conditions point at; QUEST_READY
        // later starts it and hands over one diamond.
        quest("q", "collect_item", "DIAMOND", 1);
    }

    /**
     * Counts the output lines first, so that only lines added by this call are searched. If there
     * were 3 lines and firing adds "chat: fired", subList(3, 4) contains it, and the result must
     * be true; a result of true with no message, or a message with false, fails the test.
     */
    private boolean fire() {
        int before = output().size();
        boolean fired = plugin.getTriggerManager().tryFire(player, td);
        assertEquals(fired, output().subList(before, output().size()).contains("chat: fired"));
        return fired;
    }

    /**
     * The once-per-player and cooldown tests call this to check that their per-player state
     * outlives a quit and join under the same name.
     */
    private void rejoin() {
        player.quit();
        server.join("Alex");
    }

    @Test
    void disabledTriggerNeverFires() {
        td.setEnabled(false);
        assertFalse(fire());
        // Turning the flag back on makes the same trigger fire, so the disabled flag was the only
        // thing holding it.
        td.setEnabled(true);
        assertTrue(fire());
    }

    @Test
    void noTriggerFiresDuringACutscene() {
        cutscene("intro");
        // While the cutscene plays, the trigger must not fire; after cutscene stop the same
        // trigger fires.
        run("cutscene play intro");
        assertFalse(fire());
        run("cutscene stop");
        assertTrue(fire());
    }

    @Test
    void requiredPermissionAndQuestStatusGate() {
        td.setRequiredPermission("story.gate");
        td.setRequiredQuestId("q");
        td.setRequiredQuestStatus(QuestStatus.COMPLETED);
        // Each gate is tried alone: the quest is completed but the permission is denied, then the
        // permission is granted but the quest is reset. Only with both met does it fire.
        player.setPermission("story.gate", false);
        plugin.getQuestManager().forceCompleteQuest(player, "q");
        assertFalse(fire());
        player.setPermission("story.gate", true);
        plugin.getQuestManager().resetQuest(player, "q");
        assertFalse(fire());
        plugin.getQuestManager().forceCompleteQuest(player, "q");
        assertTrue(fire());
    }

    /** Each condition type keeps the trigger shut until the player meets it. */
    @ParameterizedTest
    @EnumSource(ConditionType.class)
    void eachConditionTypeGates(ConditionType type) {
        // The argument for each type. default gives "q" to the quest conditions, which name the
        // quest set up in gate().
        String arg = switch (type) {
            // One diamond goes into slot 3 before the first try; case HAS_ITEM gives a second,
            // which makes the count reach 2.
            case HAS_ITEM -> "diamond:2";
            case HOLDING_ITEM -> "diamond";
            case HAS_PERMISSION -> "story.vip";
            case TIME_OF_DAY -> "night";
            case MIN_LEVEL -> "5";
            case MIN_MONEY -> "99,5";
            case GAME_MODE -> "creative";
            default -> "q";
        };
        td.getConditions().add(new TriggerCondition(type, arg));
        // Denied explicitly so that HAS_PERMISSION starts out unmet.
        player.setPermission("story.vip", false);
        if (type == ConditionType.HAS_ITEM || type == ConditionType.HOLDING_ITEM) {
            // For HOLDING_ITEM the diamond is in the inventory but not held, so the condition can
            // only fail first if the held slot starts elsewhere than 3.
            player.getInventory().setItem(3, new ItemStack(Material.DIAMOND));
        }
        if (type == ConditionType.QUEST_NOT_STARTED || type == ConditionType.QUEST_READY) {
            // A started quest makes QUEST_NOT_STARTED fail now. For QUEST_READY the quest is
            // active but not yet ready until the diamond is given.
            plugin.getQuestManager().tryStartQuest(player, "q", false);
        }
        assertFalse(fire(), type + " fired before it holds");

        // Each case changes exactly what its condition checks and nothing else.
        switch (type) {
            // Resetting the quest started above satisfies QUEST_NOT_STARTED.
            case QUEST_NOT_STARTED -> plugin.getQuestManager().resetQuest(player, "q");
            case QUEST_ACTIVE -> plugin.getQuestManager().tryStartQuest(player, "q", false);
            case QUEST_READY, HAS_ITEM -> give(Material.DIAMOND, 1);
            case QUEST_COMPLETED -> plugin.getQuestManager().forceCompleteQuest(player, "q");
            case HOLDING_ITEM -> player.getInventory().setHeldItemSlot(3);
            case HAS_PERMISSION -> player.setPermission("story.vip", true);
            // 18000 ticks is midnight in a Minecraft day, which satisfies "night".
            case TIME_OF_DAY -> server.getWorld().setTime(18000);
            case MIN_LEVEL -> player.setLevel(5);
            case MIN_MONEY -> economy.depositPlayer(player, 99.5);
            case GAME_MODE -> player.setGameMode(GameMode.CREATIVE);
        }
        assertTrue(fire(), type + " did not fire although it holds");
    }

    @Test
    void oncePerPlayerHoldsAcrossRejoinUntilReset() {
        // The first fire succeeds and the second fails. It still fails after a rejoin, so the mark
        // survives a quit, and only trigger reset clears it, reporting the id and player.
        td.setOncePerPlayer(true);
        assertTrue(fire());
        assertFalse(fire());
        rejoin();
        assertFalse(fire());
        run("trigger reset gate");
        assertGot("command.trigger.reset", "id", "gate", "player", "Alex");
        assertTrue(fire());
    }

    @Test
    void cooldownHoldsUntilItHasPassedOrIsReset() {
        // With a 60-second cooldown, a second try right away fails, and still fails after a
        // rejoin.
        td.setCooldownSeconds(60);
        assertTrue(fire());
        assertFalse(fire());
        rejoin();
        assertFalse(fire());
        // Fired two minutes ago, as players.db tells after a rejoin.
        plugin.getDatabase().savePlayerTrigger(player.getUniqueId(),
                new PlayerDatabase.TriggerRecord("gate", System.currentTimeMillis() - 120_000L, 1));
        // The rejoin makes the stored record be read back: it is 120 s old, past the 60 s
        // cooldown, so the trigger fires. That firing starts a new cooldown, so the next try fails
        // until resetPlayerTrigger clears it.
        rejoin();
        assertTrue(fire());
        assertFalse(fire());
        plugin.getTriggerManager().resetPlayerTrigger(player, "gate");
        assertTrue(fire());
    }

    /** Box corners in either order include whole blocks; a sphere includes its radius; a block is one block. */
    @ParameterizedTest
    @CsvSource({
            "BOX, 3.99, 67.99, 0.0, true",
            "BOX, 4.0, 65, 1, false",
            "BOX, -0.01, 65, 1, false",
            "BOX, 1, 68.0, 1, false",
            "BOX, 1, 65, 2.99, true",
            "SPHERE, 3.5, 65, 0.5, true",
            "SPHERE, 0.5, 68.01, 0.5, false",
            "SPHERE, 2.6, 65, 2.6, true",
            "SPHERE, 2.7, 65, 2.7, false",
            "BLOCK, 5.0, 66.0, 5.99, true",
            "BLOCK, 6.0, 66.5, 5.5, false",
            "BLOCK, 5.5, 65.99, 5.5, false",
            "FIRST_JOIN, 0.5, 65, 0.5, false"})
    void zoneShapesAtTheirEdges(TriggerShape shape, double x, double y, double z, boolean inside) {
        td.setShape(shape);
        // The corners are given highest-first, so the test shows corner order does not matter. The
        // box covers the whole blocks x 0 to <4, y 65 to <68 and z 0 to <3: x 3.99 is inside, 4.0
        // and -0.01 are outside, y 68.0 is outside.
        td.setBox("world", 3, 67, 2, 0, 65, 0);
        boolean block = shape == TriggerShape.BLOCK;
        // BLOCK gets a centre of 5.5, 66.2, 5.5, which falls in block 5, 66, 5: x 6.0 and y 65.99
        // lie outside it. The other shapes are centred at 0.5, 65, 0.5.
        td.setCenter("world", block ? 5.5 : 0.5, block ? 66.2 : 65, block ? 5.5 : 0.5);
        // For the sphere, x 3.5 is exactly 3 away, and the radius includes it. At 2.6, 65, 2.6 the
        // distance is 2.1·√2 ≈ 2.97, inside; at 2.7 it is 2.2·√2 ≈ 3.11, outside. FIRST_JOIN
        // contains no point, not even its centre.
        td.setRadius(3);
        assertEquals(inside, td.contains(new Location(server.getWorld(), x, y, z)));
    }

    @Test
    void zoneInAnotherWorldDoesNotContainThePlayer() {
        // Only the world name changes, so contains has to fail on the world alone.
        td.setWorldName("nether");
        assertFalse(td.contains(player.getLocation()));
    }

    @Test
    void triggerFileReadsBackEqualAfterSave() {
        td.setShape(TriggerShape.BOX);
        td.setBox("world", 1, 2, 3, 4, 5, 6);
        td.setDisplayName("<gold>Gate");
        td.setOncePerPlayer(true);
        td.setRequiredPermission("p.x");
        td.setRequiredQuestId("q");
        td.setRequiredQuestStatus(QuestStatus.NOT_STARTED);
        td.setConditions(List.of(new TriggerCondition(ConditionType.MIN_LEVEL, "3"),
                new TriggerCondition(ConditionType.TIME_OF_DAY, "DAY")));
        td.setCutsceneId("c");
        td.setDialogueId("d");
        td.setQuestId("q");
        td.setTitle("t");
        td.setSubtitle("s");
        td.setSound("ENTITY_VILLAGER_YES");
        td.setCommands(List.of("say 1", "player:quests"));
        plugin.getTriggerManager().save(td);
        YamlConfiguration written = yaml("triggers/gate.yml");
        plugin.getTriggerManager().loadAll();
        plugin.getTriggerManager().save(plugin.getTriggerManager().get("gate"));
        assertEquals(written.saveToString(), yaml("triggers/gate.yml").saveToString());
    }
}
