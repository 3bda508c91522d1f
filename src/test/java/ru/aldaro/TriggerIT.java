/*
 * F. Triggers: browsing, creating, editing, shaping the zone with the in-world toolkit, firing by
 * walking in and on first join, editing conditions, the visualiser, test-fire, reset and delete.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import standin.entity.StandInPlayer;
import standin.entity.StandInPlayer.Click;
import standin.world.StandInWorld;

/**
 * The tests drive the menus by slot number through click. They read the trigger files back as
 * YAML, or read the player's output, to check what each action did.
 */
class TriggerIT extends StoryFixture {

    /**
     * The box test expects heights 64.0 and 66.0 for blocks clicked at GROUND and GROUND + 2.
     */
    private static final int Y = StandInWorld.GROUND + 1;

    /** A saved sphere trigger of radius 3 at x = 20 that greets whoever enters it, without cooldown. */
    private TriggerData zone(String id) {
        // A centre at 20.5, 0.5 with radius 3 spans x 17.5 to 23.5 along z = 0.5, which sets up
        // the walk positions used in F5.
        TriggerData td = plugin.getTriggerManager().create(id, "world", 20.5, Y, 0.5);
        td.setRadius(3);
        td.setCooldownSeconds(0);
        td.setMessage("Entered {trigger_name}");
        plugin.getTriggerManager().save(td);
        return td;
    }

    private Location at(double x, double z) {
        return new Location(server.getWorld(), x, Y, z);
    }

    /**
     * The trigger message is "Entered {trigger_name}", so the id passed here must be the name the
     * trigger shows: its display name once one is set, as with gate_hall.
     */
    private long greetings(StandInPlayer who, String id) {
        return who.getOutput().stream().filter(l -> l.equals("chat: Entered " + id)).count();
    }

    /**
     * Each stored record becomes a one-entry map of trigger id to fire count, so the tests compare
     * the whole list with a literal.
     */
    private List<Map<String, String>> records() {
        return plugin.getDatabase().loadPlayerTriggers(player.getUniqueId()).values().stream()
                .map(r -> Map.of(r.triggerId(), String.valueOf(r.count()))).toList();
    }

    /**
     * The visualiser's labels are the only TextDisplay entities these tests create, so the count
     * is the number of drawn labels.
     */
    private long labels() {
        return server.getWorld().getEntities().stream().filter(e -> e instanceof TextDisplay).count();
    }

    // ---- F1 ----

    @Test
    void listShowsTriggersSearchesAndRightClickTeleports() {
        zone("gate");
        zone("well");
        run("trigger");
        assertEquals(text("trigger.menu.list-title"), menuTitle());
        assertEquals("gate", itemName(10));
        // Slot 3 opens the search prompt. "wel" leaves only "well", so slot 11 is empty
        // afterwards.
        click(3);
        submit("wel");
        assertEquals("well", itemName(10));
        assertNull(slot(11));
        // A right-click on an entry teleports the player to the trigger's centre, which is 20.5 on
        // x.
        click(10, Click.RIGHT);
        assertEquals(20.5, player.getLocation().getX());
        assertGot("command.trigger.teleported", "id", "well");
    }

    // ---- F2 ----

    @Test
    void createCentresTheTriggerOnThePlayerAndOpensTheEditor() {
        player.teleport(at(7.5, -3.5));
        run("trigger create gate");
        YamlConfiguration y = yaml("triggers/gate.yml");
        assertEquals("SPHERE", y.getString("shape"));
        assertEquals(7.5, y.getDouble("center.x"));
        assertEquals(-3.5, y.getDouble("center.z"));
        assertGot("command.trigger.created", "id", "gate");
        assertEquals(text("trigger.edit.title", "id", "gate"), menuTitle());
        // Creating an existing id again is refused.
        run("trigger create gate");
        assertGot("trigger.already-exists", "id", "gate");

        run("trigger");
        click(48);
        // An id containing a space is rejected before any file is written.
        submit("Bad id");
        assertGot("invalid-id");
        click(48);
        submit("from_menu");
        assertTrue(data("triggers/from_menu.yml").isFile());
        assertEquals(text("trigger.edit.title", "id", "from_menu"), menuTitle());
    }

    // ---- F3 ----

    @Test
    void editorChangesEveryFieldItShows() {
        plugin.getDialogueManager().create("talk");
        zone("gate");
        run("trigger edit gate");
        click(10, Click.RIGHT);
        click(10);
        submit("Gate");
        click(11);
        click(13, Click.RIGHT);
        click(14);
        click(14, Click.RIGHT);
        submit("30");
        click(21);
        click(10);
        click(23);
        submit("Hello");
        click(23, Click.RIGHT);
        submit("<gold>Gate");
        click(24);
        submit("say a;;player:quests");

        YamlConfiguration y = yaml("triggers/gate.yml");
        assertFalse(y.getBoolean("enabled"));
        assertEquals("Gate", y.getString("display-name"));
        assertEquals("BLOCK", y.getString("shape"));
        assertEquals(4.0, y.getDouble("radius"));
        assertTrue(y.getBoolean("once-per-player"));
        assertEquals(30, y.getLong("cooldown-seconds"));
        assertEquals("talk", y.getString("actions.dialogue-id"));
        assertEquals("Hello", y.getString("actions.message"));
        assertEquals("<gold>Gate", y.getString("actions.title"));
        assertEquals(List.of("say a", "player:quests"), y.getStringList("actions.commands"));
    }

    // ---- F4 ----

    @Test
    void toolkitSelectsBoxCornersAndSavesOnConfirm() {
        TriggerData td = zone("gate");
        td.setShape(TriggerShape.BOX);
        plugin.getTriggerManager().save(td);
        player.getInventory().setItem(5, new ItemStack(Material.DIAMOND, 2));
        run("trigger edit gate");
        click(12);
        assertGot("trigger.tools-enabled", "id", "gate");
        assertEquals(0, count(Material.DIAMOND));
        assertEquals(Material.GOLDEN_HOE, player.getInventory().getItem(0).getType());

        player.getInventory().setHeldItemSlot(0);
        // The first corner is set with useItem(false, …) and the second with useItem(true, …). The
        // confirm dialog opens only after the second corner.
        player.useItem(false, server.getWorld().getBlockAt(3, StandInWorld.GROUND, 4));
        player.useItem(true, server.getWorld().getBlockAt(6, StandInWorld.GROUND + 2, 9));
        assertEquals(text("trigger.confirm-dialog.title", "id", "gate"), dialogTitle());
        press(text("trigger.confirm-dialog.confirm-btn"));

        assertGot("trigger.confirm-dialog.saved", "id", "gate");
        assertEquals(2, count(Material.DIAMOND));
        assertEquals(text("trigger.edit.title", "id", "gate"), menuTitle());
        YamlConfiguration y = yaml("triggers/gate.yml");
        // The box is stored as the two clicked block positions: 3, 64, 4 and 6, 66, 9.
        assertEquals(List.of(3.0, 64.0, 4.0, 6.0, 66.0, 9.0), List.of(y.getDouble("box.x1"), y.getDouble("box.y1"),
                y.getDouble("box.z1"), y.getDouble("box.x2"), y.getDouble("box.y2"), y.getDouble("box.z2")));
    }

    @Test
    void toolkitCancelRollsTheZoneBack() {
        zone("gate");
        run("trigger wand gate");
        player.getInventory().setHeldItemSlot(1);
        player.useItem(false, null);
        player.getInventory().setHeldItemSlot(0);
        player.useItem(true, server.getWorld().getBlockAt(40, StandInWorld.GROUND, 40));
        // The file already holds the edited centre and radius before confirmation, so cancelling
        // has to write the old values back, not just discard pending edits.
        assertEquals(40.5, yaml("triggers/gate.yml").getDouble("center.x"));
        assertEquals(2.0, yaml("triggers/gate.yml").getDouble("radius"));
        press(text("trigger.confirm-dialog.cancel-btn"));
        assertGot("trigger.confirm-dialog.cancelled");
        YamlConfiguration y = yaml("triggers/gate.yml");
        assertEquals(20.5, y.getDouble("center.x"));
        assertEquals(3.0, y.getDouble("radius"));
        // Cancelling also removes the toolkit item from slot 0.
        assertNull(player.getInventory().getItem(0));
    }

    // ---- F5 ----

    @Test
    void walkingIntoTheZoneFiresOnceUntilThePlayerLeaves() {
        zone("gate");
        // At x = 16 the player is 4.5 from the centre, outside radius 3.
        player.move(at(16, 0.5));
        assertEquals(0, greetings(player, "gate"));
        player.move(at(19, 0.5));
        // Moving within the zone does not fire again; it fires once on entry.
        player.move(at(21, 0.5));
        assertEquals(1, greetings(player, "gate"));
        assertEquals(List.of(Map.of("gate", "1")), records());
        player.move(at(30, 0.5));
        // After leaving at x = 30, re-entering fires again because the cooldown is 0.
        player.move(at(20, 0.5));
        assertEquals(2, greetings(player, "gate"));
    }

    @Test
    void firingRunsEveryActionWithTheTriggersName() {
        quest("q", "talk_npc", "guide", 1);
        plugin.getDialogueManager().create("talk");
        cutscene("intro");
        TriggerData td = zone("gate");
        td.setDisplayName("gate_hall");
        td.setTitle("<gold>{trigger_name}");
        td.setSubtitle("sub");
        td.setSound("ENTITY_VILLAGER_YES");
        td.setCommands(List.of("say hi", "player:dialogue create {trigger_name}"));
        td.setQuestId("q");
        td.setDialogueId("talk");
        td.setCutsceneId("intro");
        plugin.getTriggerManager().save(td);
        player.move(at(20.5, 0.5));

        assertEquals(1, greetings(player, "gate_hall"));
        assertTrue(output().contains("title: gate_hall / sub"));
        assertTrue(output().stream().anyMatch(l -> l.startsWith("sound: ") && l.contains("villager")));
        assertTrue(data("dialogues/gate_hall.yml").isFile());
        assertEquals(QuestStatus.ACTIVE, status("q"));
        assertTrue(output().stream().anyMatch(l -> l.startsWith("dialog: ")));
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }

    @Test
    void firstJoinTriggerFiresOnlyForAPlayerNewToTheServer() {
        TriggerData td = zone("welcome");
        td.setShape(TriggerShape.FIRST_JOIN);
        plugin.getTriggerManager().save(td);
        // Bob has never joined, so the first-join trigger fires for him, while Alex, who joined
        // earlier, gets nothing on rejoining.
        StandInPlayer bob = server.join("Bob");
        assertEquals(1, greetings(bob, "welcome"));
        player.quit();
        server.join("Alex");
        assertEquals(0, greetings(player, "welcome"));
    }

    // ---- F6 ----

    @Test
    void conditionsMenuAddsCyclesEditsAndConvertsLegacyFields() {
        quest("q", "talk_npc", "guide", 1);
        TriggerData td = zone("gate");
        // The permission is set through the legacy required-permission field, which the conditions
        // menu is expected to convert.
        td.setRequiredPermission("story.gate");
        plugin.getTriggerManager().save(td);
        run("trigger edit gate");
        click(15);
        assertEquals(text("trigger.conditions.title", "id", "gate"), menuTitle());
        click(48);
        click(10);
        click(10, Click.RIGHT);
        click(10);
        click(48);
        for (int i = 0; i < 6; i++) click(11);
        click(11, Click.RIGHT);
        click(4);

        YamlConfiguration y = yaml("triggers/gate.yml");
        // The two conditions added in the menu come first in the saved list, followed by the
        // HAS_PERMISSION entry converted from the legacy field.
        assertEquals(List.of(Map.of("type", "QUEST_READY", "argument", "q"),
                Map.of("type", "TIME_OF_DAY", "argument", "DAY"),
                Map.of("type", "HAS_PERMISSION", "argument", "story.gate")), y.getMapList("conditions"));
        // The legacy field is emptied once its value has been moved into the conditions.
        assertEquals("", y.getString("required-permission"));
    }

    // ---- F7 ----

    @Test
    void visualiserDrawsEveryZoneWithLabelsUntilToggledOff() {
        zone("gate");
        zone("well");
        run("trigger");
        click(5);
        assertGot("trigger.visualizer-on");
        // The visualiser draws on ticks, so a few ticks must pass before particles and labels
        // appear.
        tick(10);
        assertTrue(player.getParticleCount() > 0);
        assertEquals(2, labels());
        click(5);
        assertGot("trigger.visualizer-off");
        // The particle count is recorded after toggling off, so the later comparison shows that no
        // more particles were drawn.
        long drawn = player.getParticleCount();
        tick(20);
        assertEquals(drawn, player.getParticleCount());
        assertEquals(0, labels());
    }

    // ---- F8 ----

    @Test
    void testToolFiresWithoutRecordResetClearsTheRecordAndDeleteRemovesTheFile() {
        TriggerData td = zone("gate");
        td.setOncePerPlayer(true);
        plugin.getTriggerManager().save(td);
        run("trigger wand gate");
        player.getInventory().setHeldItemSlot(4);
        player.useItem(true, null);
        assertEquals(1, greetings(player, "gate"));
        assertGot("trigger.actionbar.test-fired", "id", "gate");
        // The test tool fires the actions without storing a record, so records stay empty.
        assertEquals(List.of(), records());

        assertTrue(plugin.getTriggerManager().tryFire(player, td));
        assertFalse(plugin.getTriggerManager().tryFire(player, td));
        // The console reset removes Alex's record, so the once-per-player trigger can fire again.
        server.dispatchCommand(server.getConsoleSender(), "trigger reset gate Alex");
        assertEquals(List.of(), records());
        assertTrue(plugin.getTriggerManager().tryFire(player, td));

        run("trigger edit gate");
        // A plain click on slot 25 only shows a hint; a shift-left-click is needed to delete.
        click(25);
        assertGot("trigger.edit.delete-confirm-hint");
        click(25, Click.SHIFT_LEFT);
        assertFalse(data("triggers/gate.yml").exists());
        assertEquals(text("trigger.menu.list-title"), menuTitle());
        // Once the file is gone, the delete command reports the id as not found.
        run("trigger delete gate");
        assertGot("not-found", "id", "gate");
    }
}
