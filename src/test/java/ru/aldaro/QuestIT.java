/*
 * E. Quests as an admin builds them (list, create, edit, objectives, rewards, chains, give /
 * complete / reset, list / delete) and as a player plays them (journal and HUD, starting at an
 * NPC and completing with rewards, objectives advanced by each kind of play).
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ru.aldaro.npc.model.NpcData;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestReward;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.storage.PlayerDatabase;
import ru.aldaro.util.TextUtil;
import standin.entity.StandInPlayer.Click;
import standin.world.StandInWorld;

/**
 * Each test builds its own quests and NPCs, then checks menu titles and slots, the quest files,
 * and the player records in the database.
 */
class QuestIT extends StoryFixture {

    /**
     * Returns null when the player has no record for the quest, which is how a reset is detected.
     */
    private PlayerDatabase.QuestRecord record(String questId) {
        return plugin.getDatabase().loadPlayerQuests(player.getUniqueId()).stream()
                .filter(r -> r.questId().equals(questId)).findFirst().orElse(null);
    }

    // ---- E1 ----

    @Test
    void adminListOpensEditorAndRightClickStartsTheQuestForMe() {
        quest("first", "talk_npc", "guide", 1);
        run("questadmin");
        assertEquals(text("quest.gui.admin-list.title"), menuTitle());
        assertEquals("first", itemName(10));
        // A right click starts the listed quest for the clicking admin, while a left click opens
        // its editor.
        click(10, Click.RIGHT);
        assertEquals(QuestStatus.ACTIVE, status("first"));
        assertGot("quest.started", "name", "first");
        click(10);
        assertEquals(text("quest.gui.edit.title", "id", "first"), menuTitle());
    }

    // ---- E2 ----

    @Test
    void createWritesQuestFileAndEditorChangesIt() {
        run("questadmin create q1");
        assertGot("quest.created", "id", "q1");
        assertEquals(text("quest.gui.edit.title", "id", "q1"), menuTitle());
        // In the editor, slot 10 prompts for the name and slot 11 for the description; a left
        // click on 13 turns repeatable on, and a right click on 13 prompts for the cooldown in
        // seconds.
        click(10);
        submit("<gold>Lost Ring");
        click(11);
        submit("Find the ring");
        click(13);
        click(13, Click.RIGHT);
        submit("3600");
        YamlConfiguration y = yaml("quests/q1.yml");
        assertEquals("<gold>Lost Ring", y.getString("display-name"));
        assertEquals("Find the ring", y.getString("description"));
        assertTrue(y.getBoolean("repeatable"));
        assertEquals(3600, y.getLong("cooldown-seconds"));
        // A second create with an existing id is refused rather than overwriting q1.yml.
        run("questadmin create q1");
        assertGot("quest.already-exists", "id", "q1");
    }

    // ---- E3 ----

    @Test
    void objectiveEditorSetsTypeTargetAmountAndLocation() {
        run("questadmin create q1");
        // Slot 48 adds an objective, obj_1 for an empty quest, and opens its editor.
        click(48);
        assertEquals(text("quest.gui.objective.title", "id", "obj_1"), menuTitle());
        // One click on slot 10 moves the type to collect_item, slot 11 prompts for the target, and
        // a right click on 12 raises the amount to 2.
        click(10);
        click(11);
        submit("IRON_INGOT");
        click(12, Click.RIGHT);
        YamlConfiguration y = yaml("quests/q1.yml");
        assertEquals("collect_item", y.getString("objectives.obj_1.type"));
        assertEquals("IRON_INGOT", y.getString("objectives.obj_1.target"));
        assertEquals(2, y.getInt("objectives.obj_1.amount"));

        // Three more clicks on slot 10 move the type on to reach_location.
        for (int i = 0; i < 3; i++) click(10);
        player.teleport(new Location(server.getWorld(), 20.5, 65, 7.5));
        // A left click on 15 stores the player's current position (x 20.5), and a right click on
        // it prompts for the radius.
        click(15);
        click(15, Click.RIGHT);
        submit("6");
        y = yaml("quests/q1.yml");
        assertEquals("reach_location", y.getString("objectives.obj_1.type"));
        assertEquals(20.5, y.getDouble("objectives.obj_1.location.x"));
        assertEquals(6.0, y.getDouble("objectives.obj_1.radius"));
    }

    @Test
    void objectiveAddedAfterARemoveTakesAnUnusedId() {
        run("questadmin create q1");
        click(48);
        run("questadmin edit q1");
        click(48);
        run("questadmin edit q1");
        // Removing obj_1 leaves one objective, obj_2; an id taken from the count would be obj_2
        // again, so the next objective must get obj_3.
        click(19, Click.SHIFT_RIGHT);
        click(48);
        assertEquals(Set.of("obj_2", "obj_3"), yaml("quests/q1.yml").getConfigurationSection("objectives").getKeys(false));
    }

    // ---- E4 ----

    @Test
    void rewardsMenuWritesXpMoneyCommandsTitleAndItems() {
        run("questadmin create q1");
        click(15);
        assertEquals(text("quest.gui.rewards.title", "id", "q1"), menuTitle());
        // Slot 1 sets xp, 3 money (the comma in "12,5" is read as 12.5), 5 commands split on ";;",
        // and 7 the completion title.
        click(1);
        submit("50");
        click(3);
        submit("12,5");
        click(5);
        submit("say done;;give {player} bread");
        click(7);
        submit("<green>Well done");
        player.getInventory().setItem(0, new ItemStack(Material.GOLD_INGOT, 4));
        // The gold is picked up from the player's own slot 0 and put into slot 9 of the rewards
        // menu; closing the menu then stores it as reward.items.0.
        player.click(false, 0, Click.LEFT);
        player.click(true, 9, Click.LEFT);
        player.closeInventory();

        QuestReward r = plugin.getQuestManager().get("q1").getReward();
        YamlConfiguration y = yaml("quests/q1.yml");
        assertEquals(50, y.getInt("reward.xp"));
        assertEquals(12.5, y.getDouble("reward.money"));
        assertEquals(List.of("say done", "give {player} bread"), y.getStringList("reward.commands"));
        assertEquals("<green>Well done", y.getString("reward.completion-title"));
        assertEquals(new ItemStack(Material.GOLD_INGOT, 4), y.getItemStack("reward.items.0"));
        assertEquals(1, r.getItems().size());
    }

    // ---- E5 ----

    @Test
    void chainMenuLinksNextQuestTogglesAutoStartAndRefusesACycle() {
        quest("a", "talk_npc", "guide", 1);
        quest("b", "talk_npc", "guide", 1);
        run("questadmin edit a");
        click(12);
        assertEquals(text("quest.gui.chain.title-focus", "id", "a"), menuTitle());
        // Slot 33 opens the quest picker, where b is at slot 11 and a at slot 10.
        click(33);
        assertEquals(text("picker.quest.title"), menuTitle());
        click(11);
        assertGot("quest.chain.linked", "prev", "a", "next", "b");
        // Linking writes both sides, next-quest-id on a and prerequisite-quest on b, and slot 31
        // turns auto-start on.
        click(31);
        assertEquals("b", yaml("quests/a.yml").getString("next-quest-id"));
        assertTrue(yaml("quests/a.yml").getBoolean("auto-start-next-quest"));
        assertEquals("a", yaml("quests/b.yml").getString("prerequisite-quest"));

        run("questadmin edit b");
        click(12);
        click(33);
        // Choosing a as b's next quest would make the cycle a → b → a, so the link is refused and
        // b's next-quest-id stays empty.
        click(10);
        assertGot("quest.chain.cycle");
        assertEquals("", yaml("quests/b.yml").getString("next-quest-id"));
    }

    // ---- E6 ----

    @Test
    void giveCompleteAndResetForAPlayerAreStoredInPlayersDb() {
        quest("q", "talk_npc", "guide", 1);
        // give is sent from the console with the player named; complete without a name acts on the
        // player who runs it.
        server.dispatchCommand(server.getConsoleSender(), "questadmin give q Alex");
        assertEquals("ACTIVE", record("q").status());
        run("questadmin complete q");
        assertEquals("COMPLETED", record("q").status());
        assertGot("quest.completed", "name", "q");
        // A reset deletes the stored record rather than marking it, so record returns null and the
        // status is NOT_STARTED.
        run("questadmin reset q Alex");
        assertNull(record("q"));
        assertEquals(QuestStatus.NOT_STARTED, status("q"));
        assertGot("quest.abandoned", "name", "q");
    }

    // ---- E7 ----

    @Test
    void listAndDeleteReportEachQuest() {
        quest("q", "talk_npc", "guide", 1);
        run("questadmin list");
        assertGot("command.questadmin.list-header", "count", 1);
        assertGot("command.questadmin.list-item", "id", "q", "name", "q", "objectives", 1);
        run("questadmin delete q");
        assertGot("quest.deleted", "id", "q");
        assertFalse(data("quests/q.yml").exists());
        run("questadmin delete q");
        assertGot("not-found", "id", "q");
        // An unknown subcommand answers with the subcommand list.
        run("questadmin what");
        assertGot("command.questadmin.subcommands");
    }

    // ---- E8 ----

    @Test
    void journalListsQuestsByTabAndCyclesTheHudWhichIsSavedInPlayersDb() {
        quest("walk", "break_block", "GRASS_BLOCK", 3);
        quest("later", "talk_npc", "guide", 1);
        cutscene("intro");
        run("questadmin give walk");
        // Breaking one of three grass blocks puts progress 1/3 on the boss bar.
        player.breakBlock(2, StandInWorld.GROUND, 2);
        String bar = TextUtil.plain(player.getBossBars().iterator().next().name());
        assertTrue(bar.contains("walk") && bar.endsWith("1/3"), bar);
        run("cutscene play intro");
        tick(20);
        // While the cutscene plays, the boss bar is hidden.
        assertTrue(player.getBossBars().isEmpty());
        run("cutscene stop");

        run("quests");
        assertEquals(text("quest.gui.journal.title"), menuTitle());
        assertEquals("walk", itemName(10));
        // Only the active quest is in the first tab, so slot 11 is empty; slot 4 switches to the
        // tab that lists "later".
        assertNull(slot(11));
        click(4);
        assertEquals("later", itemName(10));

        // Each click on slot 48 moves the stored tracker mode on, from BOSSBAR to ACTIONBAR and
        // then OFF; after 20 ticks the action bar must show the quest.
        click(48);
        assertEquals("ACTIONBAR", plugin.getDatabase().loadSettings(player.getUniqueId(), "BOSSBAR").trackerMode());
        assertTrue(player.getBossBars().isEmpty());
        tick(20);
        assertTrue(lastOutput().startsWith("actionbar: ") && lastOutput().contains("walk"), lastOutput());
        click(48);
        assertEquals("OFF", plugin.getDatabase().loadSettings(player.getUniqueId(), "BOSSBAR").trackerMode());

        // A shift-right click on the quest in the tab opened by slot 2 abandons it, which sets
        // walk back to NOT_STARTED.
        click(2);
        click(10, Click.SHIFT_RIGHT);
        assertEquals(QuestStatus.NOT_STARTED, status("walk"));
    }

    // ---- E9 ----

    @Test
    void npcOffersTheQuestAndCompletingItPaysEveryReward() {
        Quest q = quest("errand", "talk_npc", "guide", 1);
        quest("bonus", "talk_npc", "guide", 1);
        QuestReward r = q.getReward();
        // Every kind of reward is set (30 xp, 12.5 money, 2 bread, a command that gives bonus, a
        // closing cutscene), so one completion checks all of them.
        r.setXp(30);
        r.setMoney(12.5);
        r.getItems().add(new ItemStack(Material.BREAD, 2));
        r.setCommands(List.of("questadmin give bonus {player}"));
        q.setCompleteCutsceneId("outro");
        plugin.getQuestManager().save(q);
        cutscene("outro");
        Entity guide = npc("guide");
        NpcData data = plugin.getNpcManager().get("guide");
        // The guide's click binding now offers errand: the first right click starts it, and by the
        // second click it is completed.
        data.getClickBinding().setQuestId("errand");
        plugin.getNpcManager().save(data);

        player.rightClickEntity(guide);
        assertEquals(QuestStatus.ACTIVE, status("errand"));
        assertGot("quest.started", "name", "errand");
        player.rightClickEntity(guide);

        assertEquals(QuestStatus.COMPLETED, status("errand"));
        assertGot("quest.completed", "name", "errand");
        assertEquals(30, player.getTotalExperience());
        assertEquals(12.5, economy.getBalance(player));
        assertEquals(2, count(Material.BREAD));
        // bonus only turns active through the reward command, once {player} is replaced by the
        // player's name.
        assertEquals(QuestStatus.ACTIVE, status("bonus"));
        assertTrue(output().stream().anyMatch(l -> l.startsWith("title: Quest Completed!")));
        assertTrue(output().contains("sound: minecraft:ui.toast.challenge_complete"), output()::toString);
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }

    // ---- E10 ----

    /** Each objective type advances from its own kind of play, is stored, and completes the quest. */
    @ParameterizedTest
    @ValueSource(strings = {"talk_npc", "kill_mob", "break_block", "place_block", "reach_location",
            "collect_item", "watch_cutscene"})
    void objectiveAdvancesFromPlayAndCompletesTheQuest(String type) {
        String target = switch (type) {
            case "talk_npc" -> "guide";
            case "kill_mob" -> "ZOMBIE";
            case "break_block" -> "GRASS_BLOCK";
            case "place_block" -> "OAK_PLANKS";
            case "collect_item" -> "IRON_INGOT";
            case "watch_cutscene" -> "intro";
            default -> "camp";
        };
        // Counted types get amount 2, so one action must leave progress {o1: 1} with the quest
        // still active, and a second action completes it.
        boolean counted = List.of("talk_npc", "kill_mob", "break_block", "place_block").contains(type);
        Quest q = quest("q", type, target, counted ? 2 : 1);
        // camp sits one block above ground with a radius of 2; reach_location moves the player 1
        // block from it, which is inside that radius.
        Location camp = new Location(server.getWorld(), 12.5, StandInWorld.GROUND + 1, 0.5);
        q.getObjectives().getFirst().setLocation(camp);
        q.getObjectives().getFirst().setRadius(2);
        plugin.getQuestManager().save(q);
        Entity guide = npc("guide");
        cutscene("intro");
        // The sword is there to kill the zombie, and the planks are the stack used by place_block.
        Material held = type.equals("kill_mob") ? Material.DIAMOND_SWORD : Material.OAK_PLANKS;
        player.getInventory().setItemInMainHand(new ItemStack(held, 8));
        run("questadmin give q");

        int[] n = {0};
        Runnable act = switch (type) {
            case "talk_npc" -> () -> player.rightClickEntity(guide);
            case "kill_mob" -> () -> {
                LivingEntity zombie = (LivingEntity) server.getWorld().spawnEntity(camp, EntityType.ZOMBIE);
                while (!zombie.isDead()) player.hitEntity(zombie);
            };
            // n moves each break or placement one block along x (5, then 6), so the second action
            // uses a fresh block.
            case "break_block" -> () -> player.breakBlock(5 + n[0]++, StandInWorld.GROUND, 5);
            case "place_block" -> () -> player.placeBlock(5 + n[0]++, StandInWorld.GROUND + 1, 5);
            case "reach_location" -> () -> player.move(camp.clone().add(1, 0, 0));
            case "collect_item" -> () -> give(Material.IRON_INGOT, 1);
            default -> () -> {
                run("cutscene play intro");
                tick(200);
            };
        };
        act.run();
        if (counted) {
            assertEquals(Map.of("o1", 1), record("q").progress());
            assertEquals(QuestStatus.ACTIVE, status("q"));
            act.run();
        }
        // Collecting the ingot only makes the quest ready to complete, so completion is asked for
        // here.
        if (type.equals("collect_item")) {
            assertTrue(plugin.getQuestManager().isReadyToComplete(player, "q"));
            plugin.getQuestManager().tryCompleteQuest(player, "q");
        }
        assertEquals(QuestStatus.COMPLETED, status("q"), type);
        // The COMPLETED status must also be in the stored record, not only in memory.
        assertEquals("COMPLETED", record("q").status());
    }
}
