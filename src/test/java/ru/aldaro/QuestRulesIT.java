/*
 * The rules that starting and chaining quests rest on: prerequisites, the repeat cooldown,
 * permissions, chain links that would loop, auto-starting the next quest, progress kept in
 * players.db across a quit and rejoin, and quest files that read back equal after a save.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import ru.aldaro.quest.manager.QuestTrackerHud;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.storage.PlayerDatabase;
import standin.world.StandInWorld;

/**
 * Each test builds quests with the inherited quest helper, which saves a single objective named
 * "o1". It then drives the fixture's shared player and server and checks the boolean results and
 * statuses the manager reports.
 */
class QuestRulesIT extends StoryFixture {

    /**
     * The boolean result is what the rule tests assert on: false means the manager refused the
     * start.
     */
    private boolean start(String id) {
        return plugin.getQuestManager().tryStartQuest(player, id, true);
    }

    @Test
    void prerequisiteMustBeCompletedFirst() {
        quest("a", "talk_npc", "guide", 1).setDisplayName("Alpha");
        Quest b = quest("b", "talk_npc", "guide", 1);
        b.setPrerequisiteQuestId("a");
        plugin.getQuestManager().save(b);
        assertFalse(start("b"));
        assertGot("quest.missing-prereq", "quest", "Alpha");
        start("a");
        // Having the prerequisite merely active is not enough; b stays refused until a is
        // completed.
        assertFalse(start("b"));
        plugin.getQuestManager().forceCompleteQuest(player, "a");
        assertTrue(start("b"));
        // A second start of a quest that is already active is refused with its own message.
        assertFalse(start("b"));
        assertGot("quest.already-active");
    }

    @Test
    void completedQuestRestartsOnlyWhenRepeatableAndItsCooldownHasPassed() {
        Quest q = quest("q", "talk_npc", "guide", 1);
        start("q");
        plugin.getQuestManager().forceCompleteQuest(player, "q");
        // The quest is not repeatable yet, so a completed quest cannot be restarted.
        assertFalse(start("q"));
        assertGot("quest.already-completed");

        q.setRepeatable(true);
        q.setCooldownSeconds(3600);
        plugin.getQuestManager().save(q);
        // With a 3600 s cooldown and a completion moments ago, the restart is refused.
        assertFalse(start("q"));
        // Only the message text before the "@" placeholder is compared, because the remaining time
        // rendered into the real message varies.
        assertTrue(output().getLast().contains(text("quest.cooldown", "time", "@").split("@")[0]), output().getLast());

        // Completed two hours ago, as players.db tells after a rejoin.
        long ago = System.currentTimeMillis() - 7_200_000L;
        plugin.getDatabase().saveQuestRecord(player.getUniqueId(),
                new PlayerDatabase.QuestRecord("q", "COMPLETED", Map.of(), ago, ago));
        player.quit();
        server.join("Alex");
        assertTrue(start("q"));
        assertEquals(QuestStatus.ACTIVE, status("q"));
    }

    @Test
    void questWithPermissionNeedsIt() {
        Quest q = quest("q", "talk_npc", "guide", 1);
        q.setPermission("story.elite");
        plugin.getQuestManager().save(q);
        // The permission is explicitly denied first, so the refusal can only come from the missing
        // permission.
        player.setPermission("story.elite", false);
        assertFalse(start("q"));
        assertGot("no-permission");
        player.setPermission("story.elite", true);
        assertTrue(start("q"));
    }

    @Test
    void chainLinkThatWouldLoopIsRefusedAndChangesNothing() {
        for (String id : new String[] {"a", "b", "c"}) quest(id, "talk_npc", "guide", 1);
        assertTrue(plugin.getQuestManager().linkChain("a", "b"));
        assertTrue(plugin.getQuestManager().linkChain("b", "c"));
        // Linking c to a would close the loop a → b → c → a, and linking b to itself is a one-step
        // loop, so both are refused.
        assertFalse(plugin.getQuestManager().linkChain("c", "a"));
        assertFalse(plugin.getQuestManager().linkChain("b", "b"));
        // The refused links wrote nothing: c keeps an empty next quest and a keeps an empty
        // prerequisite, while c's prerequisite from the accepted b → c link stays.
        assertEquals("", yaml("quests/c.yml").getString("next-quest-id"));
        assertEquals("", yaml("quests/a.yml").getString("prerequisite-quest"));
        assertEquals("b", yaml("quests/c.yml").getString("prerequisite-quest"));
        // Starting from the last quest, the chain is expected back in order from its head.
        assertEquals(java.util.List.of("a", "b", "c"),
                plugin.getQuestManager().buildChainFor("c").stream().map(Quest::getId).toList());
    }

    @Test
    void nextQuestStartsOneTickAfterCompletionOnlyWithAutoStart() {
        for (String id : new String[] {"a", "b", "c"}) quest(id, "talk_npc", "guide", 1);
        plugin.getQuestManager().linkChain("a", "b");
        plugin.getQuestManager().linkChain("b", "c");
        Quest a = plugin.getQuestManager().get("a");
        a.setAutoStartNextQuest(true);
        plugin.getQuestManager().save(a);

        start("a");
        plugin.getQuestManager().forceCompleteQuest(player, "a");
        // The next quest is not started inside the completion call; it starts one tick later.
        assertEquals(QuestStatus.NOT_STARTED, status("b"));
        tick(1);
        assertEquals(QuestStatus.ACTIVE, status("b"));
        plugin.getQuestManager().forceCompleteQuest(player, "b");
        tick(1);
        assertEquals(QuestStatus.NOT_STARTED, status("c"));
    }

    @Test
    void progressTrackingAndHudModeSurviveQuitRejoinAndRestart() throws Exception {
        // Three broken grass blocks complete the objective, so each later break is checked as a
        // step of 1.
        quest("dig", "break_block", "GRASS_BLOCK", 3);
        start("dig");
        player.breakBlock(3, StandInWorld.GROUND, 3);
        plugin.getQuestManager().setHudMode(player, QuestTrackerHud.HudMode.ACTIONBAR);
        player.quit();
        // Once the player is offline, the manager reports NOT_STARTED, so after the rejoin the
        // progress has to come back from players.db.
        assertEquals(QuestStatus.NOT_STARTED, status("dig"));

        server.join("Alex");
        assertEquals(QuestStatus.ACTIVE, status("dig"));
        // The rejoin restores the count, the tracked quest and the HUD mode together.
        assertEquals(1, plugin.getQuestManager().getProgress(player.getUniqueId(), "dig").getCount("o1"));
        assertEquals("dig", plugin.getQuestManager().getTrackedQuest(player.getUniqueId()).getId());
        assertEquals(QuestTrackerHud.HudMode.ACTIONBAR, plugin.getQuestManager().getHudMode(player.getUniqueId()));
        player.breakBlock(4, StandInWorld.GROUND, 3);

        // A full server restart reloads the plugin. The expected count of 2 includes the break
        // made after the rejoin.
        server.shutdown();
        startServer();
        assertEquals(2, plugin.getQuestManager().getProgress(player.getUniqueId(), "dig").getCount("o1"));
        player.breakBlock(5, StandInWorld.GROUND, 3);
        // The third break reaches the amount of 3 and completes the quest.
        assertEquals(QuestStatus.COMPLETED, status("dig"));
    }

    @Test
    void questFileReadsBackEqualAfterSave() {
        // A reach_location objective is used so that its location and radius are written to the
        // file as well.
        Quest q = quest("full", "reach_location", "camp", 1);
        // Fractional coordinates and a yaw of 90 check that non-integer values survive the round
        // trip.
        q.getObjectives().getFirst().setLocation(new Location(server.getWorld(), 1.5, 70, -3.25, 90, 0));
        q.getObjectives().getFirst().setRadius(6);
        q.setDescription("desc");
        q.setPrerequisiteQuestId("pre");
        q.setNextQuestId("next");
        q.setAutoStartNextQuest(true);
        q.setPermission("p.q");
        q.setRepeatable(true);
        q.setCooldownSeconds(90);
        q.setAcceptCutsceneId("in");
        q.setCompleteCutsceneId("out");
        q.getReward().setXp(5);
        q.getReward().setMoney(2.5);
        q.getReward().getCommands().add("say hi");
        q.getReward().getItems().add(new ItemStack(Material.BREAD, 3));
        plugin.getQuestManager().save(q);
        // This is a snapshot of the first save, taken before anything is reloaded.
        YamlConfiguration written = yaml("quests/full.yml");
        // Reloading from disk means the next save writes the parsed quest rather than the object
        // built above.
        plugin.getQuestManager().loadAll();
        plugin.getQuestManager().save(plugin.getQuestManager().get("full"));
        // Comparing the whole serialized text catches any field that the load drops or alters.
        assertEquals(written.saveToString(), yaml("quests/full.yml").saveToString());
    }
}
