/*
 * D. Dialogues: browsing, creating, editing nodes and options through the menus, running a
 * dialogue natively and in chat (with the /sc _dlgclick click), listing and deleting; then the
 * rules a conversation rests on: which options each condition type shows, what each action does.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueAction;
import ru.aldaro.dialogue.model.DialogueAction.ActionType;
import ru.aldaro.dialogue.model.DialogueCondition;
import ru.aldaro.dialogue.model.DialogueCondition.ConditionType;
import ru.aldaro.dialogue.model.DialogueDisplayMode;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.util.TextUtil;
import standin.entity.StandInPlayer.Click;

/**
 * Dialogues are built in code through the helpers below or through the menus, then checked both in
 * the saved YAML under dialogues/ and in what the player sees in a native dialog or in chat.
 */
class DialogueIT extends StoryFixture {

    /** A dialogue whose start node offers "go" (to node "second") and "bye"; "second" offers "bye". */
    private Dialogue twoNodes(String id, DialogueDisplayMode mode) {
        Dialogue d = new Dialogue(id);
        d.setDisplayMode(mode);
        // twoNodes never sets a start node, yet opening it shows start, so it relies on the
        // dialogue's default start node id being start.
        DialogueNode start = node(d, "start", "Welcome!");
        start.getOptions().add(option("go", new DialogueAction(ActionType.GOTO_NODE, "second")));
        start.getOptions().add(option("bye", new DialogueAction(ActionType.CLOSE, "")));
        node(d, "second", "Second page").getOptions().add(option("bye", new DialogueAction(ActionType.CLOSE, "")));
        // Tests that change the returned dialogue save it again before opening it, as
        // brokenStartNodeIsReported does.
        plugin.getDialogueManager().save(d);
        return d;
    }

    private static DialogueNode node(Dialogue d, String id, String line) {
        DialogueNode n = new DialogueNode(id);
        // The speaker name equals the node id, which is why dialogTitle() in these tests reads as
        // the node id.
        n.setSpeakerName(id);
        n.getLines().add(line);
        // Nodes are keyed by id, so a second node with the same id replaces the first.
        d.getNodes().put(id, n);
        return n;
    }

    private static DialogueOption option(String id, DialogueAction... actions) {
        DialogueOption o = new DialogueOption(id);
        // List.of rejects null elements, so no action passed here may be null; with no actions the
        // option stays empty, as the gated option does.
        o.getActions().addAll(List.of(actions));
        return o;
    }

    // ---- D1 ----

    @Test
    void listShowsDialoguesSearchesThemAndRightClickTestPlays() {
        twoNodes("tavern", DialogueDisplayMode.NATIVE_DIALOG);
        twoNodes("smithy", DialogueDisplayMode.NATIVE_DIALOG);
        run("dialogue");
        assertEquals(text("dialogue.list.title"), menuTitle());
        assertEquals("tavern", itemName(10));
        assertEquals("smithy", itemName(11));
        // Slot 4 takes a search text: after "smi" only smithy is left, moved up to the first entry
        // slot 10.
        click(4);
        submit("smi");
        assertEquals("smithy", itemName(10));
        assertNull(slot(11));
        // Right-clicking an entry plays it at once, showing its start node.
        click(10, Click.RIGHT);
        assertEquals("start", dialogTitle());
    }

    // ---- D2 ----

    @Test
    void createWritesStartNodeWithByeOptionAndOpensEditor() {
        run("dialogue create greet");
        YamlConfiguration y = yaml("dialogues/greet.yml");
        // A new dialogue is a native dialog starting at node start, whose one line is the locale's
        // dialogue.default-greeting and whose bye option closes.
        assertEquals("NATIVE_DIALOG", y.getString("display-mode"));
        assertEquals("start", y.getString("start-node"));
        assertEquals(List.of(plugin.getMessages().raw(player, "dialogue.default-greeting")),
                y.getStringList("nodes.start.lines"));
        // Actions are stored as numbered sections under the option, starting at 0.
        assertEquals("CLOSE", y.getString("nodes.start.options.bye.actions.0.type"));
        assertGot("dialogue.created", "id", "greet");
        assertEquals(text("dialogue.edit.title", "id", "greet"), menuTitle());

        run("dialogue create greet");
        assertGot("dialogue.already-exists", "id", "greet");
        // "Bad!" holds a character ids don't allow, so the command refuses it.
        run("dialogue create Bad!");
        assertGot("invalid-id");

        run("dialogue");
        // Slot 48 of the list asks for an id, creates that dialogue and opens its editor.
        click(48);
        submit("from_menu");
        assertTrue(data("dialogues/from_menu.yml").isFile());
        assertEquals(text("dialogue.edit.title", "id", "from_menu"), menuTitle());
    }

    // ---- D3 ----

    @Test
    void editorRenamesSwitchesModeAddsAndRemovesNodesAndDeletes() {
        run("dialogue create greet");
        // Slot 10 takes the display name with MiniMessage tags kept, slot 11 switches the mode
        // from NATIVE_DIALOG to CHAT, and slot 48 adds a node and opens its editor.
        click(10);
        submit("<gold>Greeter");
        click(11);
        click(48);
        submit("shop");
        assertEquals(text("dialogue.node.title", "id", "shop"), menuTitle());
        YamlConfiguration y = yaml("dialogues/greet.yml");
        assertEquals("<gold>Greeter", y.getString("display-name"));
        assertEquals("CHAT", y.getString("display-mode"));
        assertTrue(y.isConfigurationSection("nodes.shop"));

        run("dialogue edit greet");
        // Node entries start at slot 19 with start, so shop sits in 20, and a shift-right there
        // removes it.
        click(20, Click.SHIFT_RIGHT);
        assertFalse(yaml("dialogues/greet.yml").isConfigurationSection("nodes.shop"));
        // A plain click only asks for confirmation and keeps the file; shift-left deletes it and
        // returns to the list.
        click(16);
        assertGot("dialogue.edit.delete-confirm");
        assertTrue(data("dialogues/greet.yml").isFile());
        click(16, Click.SHIFT_LEFT);
        assertFalse(data("dialogues/greet.yml").exists());
        assertEquals(text("dialogue.list.title"), menuTitle());
    }

    // ---- D4 ----

    @Test
    void nodeAndOptionEditorsWriteSpeakerLinesDelayConditionsAndActions() {
        run("dialogue create greet");
        click(19);
        click(10);
        submit("Guard");
        click(11);
        // The text is split on ";;", each part trimmed and empty parts dropped: "One;; Two ;;"
        // gives One and Two.
        submit("One;; Two ;;");
        click(13);
        submit("5");
        // Slot 39 adds an option and opens its editor; with bye already on the node, the new one
        // is opt_2.
        click(39);
        assertEquals(text("dialogue.option.title", "id", "opt_2"), menuTitle());
        click(10);
        submit("Trade");
        // Clicks on 18 and 19 and a right-click on 19 with quest_a give a QUEST_ACTIVE condition;
        // 27, 28 and a right-click on 28 with quest_b give a START_QUEST action, as the file
        // checks show.
        click(18);
        click(19);
        click(19, Click.RIGHT);
        submit("quest_a");
        click(27);
        click(28);
        click(28, Click.RIGHT);
        submit("quest_b");

        YamlConfiguration y = yaml("dialogues/greet.yml");
        assertEquals("Guard", y.getString("nodes.start.speaker"));
        assertEquals(List.of("One", "Two"), y.getStringList("nodes.start.lines"));
        assertEquals(5, y.getInt("nodes.start.line-delay-ticks"));
        String opt = "nodes.start.options.opt_2.";
        assertEquals("Trade", y.getString(opt + "label"));
        assertEquals("QUEST_ACTIVE", y.getString(opt + "conditions.0.type"));
        assertEquals("quest_a", y.getString(opt + "conditions.0.argument"));
        assertEquals("START_QUEST", y.getString(opt + "actions.0.type"));
        assertEquals("quest_b", y.getString(opt + "actions.0.argument"));
    }

    @Test
    void optionAddedAfterADeleteTakesAnUnusedId() {
        run("dialogue create greet");
        click(19);
        click(39);
        run("dialogue edit greet");
        click(19);
        // In the node editor slot 19 holds the first option, bye; shift-right removes it, leaving
        // opt_2.
        click(19, Click.SHIFT_RIGHT);
        // With opt_2 still in use, the next option gets opt_3 rather than reusing a taken id, as
        // the key set shows.
        click(39);
        assertEquals(Set.of("opt_2", "opt_3"), yaml("dialogues/greet.yml").getConfigurationSection("nodes.start.options").getKeys(false));
    }

    // ---- D5 ----

    @Test
    void nativeDialogShowsNodeAndItsButtonsRunTheOption() {
        twoNodes("talk", DialogueDisplayMode.NATIVE_DIALOG);
        run("dialogue open talk");
        assertEquals("start", dialogTitle());
        // Buttons follow option order, labelled by option id when no label is set, with the
        // localized close button after them.
        assertEquals(List.of("go", "bye", text("dialogue.native.close")), buttons());
        press("go");
        assertEquals("second", dialogTitle());
        assertEquals(List.of("bye", text("dialogue.native.close")), buttons());
    }

    @Test
    void chatDialogTypesLinesThenClickableOptionsRunThroughSc() {
        twoNodes("talk", DialogueDisplayMode.CHAT);
        run("dialogue open talk");
        // Chat mode types lines out over time: right after opening the first line isn't shown yet,
        // and after 40 ticks it is.
        assertFalse(output().stream().anyMatch(l -> l.contains("Welcome!")));
        tick(40);
        assertTrue(output().stream().anyMatch(l -> l.contains("Welcome!")));
        // Each option becomes a clickable chat line whose command starts with /sc _dlgclick and
        // ends with the option id, go first.
        assertEquals(2, player.getClickables().size());
        String go = player.getClickables().get(0).command();
        assertTrue(go.startsWith("/sc _dlgclick ") && go.endsWith(" go"), go);

        player.clickChatLine(0);
        tick(40);
        assertTrue(output().stream().anyMatch(l -> l.contains("Second page")));
        player.clickChatLine(0);
        assertGot("dialogue.expired");
    }

    @Test
    void npcBoundDialogueSpeaksWithTheNpcsNameAndResolvesPlaceholders() {
        plugin.getDialogueManager().create("talk");
        npc("guard");
        // The NPC's click binding names the dialogue, so right-clicking the NPC opens it with the
        // NPC id as speaker and the player's name Alex filled into the text.
        plugin.getNpcManager().get("guard").getClickBinding().setDialogueId("talk");
        player.rightClickEntity(plugin.getNpcManager().getPrimaryEntity("guard"));
        assertEquals("guard", dialogTitle());
        PlainMessageDialogBody body = (PlainMessageDialogBody) player.getDialog().base().body().getFirst();
        assertEquals("Hello, Alex!", TextUtil.plain(body.contents()));
    }

    @Test
    void brokenStartNodeIsReported() {
        Dialogue d = twoNodes("talk", DialogueDisplayMode.NATIVE_DIALOG);
        // The start node id now names no node, so opening reports no-start-node and shows no
        // dialog.
        d.setStartNodeId("missing");
        plugin.getDialogueManager().save(d);
        run("dialogue open talk");
        assertGot("dialogue.no-start-node", "id", "talk");
        assertNull(player.getDialog());
    }

    // ---- D6 ----

    @Test
    void listAndDeleteReportEachDialogue() {
        twoNodes("talk", DialogueDisplayMode.CHAT);
        run("dialogue list");
        assertGot("command.dialogue.list-header", "count", 1);
        assertGot("command.dialogue.list-item", "id", "talk",
                "mode", plugin.getMessages().enumName(player, DialogueDisplayMode.CHAT), "nodes", 2);
        run("dialogue delete talk");
        assertGot("dialogue.deleted", "id", "talk");
        assertFalse(data("dialogues/talk.yml").exists());
        // A second delete finds nothing and answers not-found; an unknown subcommand lists the
        // subcommands.
        run("dialogue delete talk");
        assertGot("not-found", "id", "talk");
        run("dialogue nonsense");
        assertGot("command.dialogue.subcommands");
    }

    // ---- rules: conditions and actions ----

    /** Each condition type hides its option until the player meets it. */
    @ParameterizedTest
    @EnumSource(ConditionType.class)
    void optionShowsOnlyWhenItsConditionHolds(ConditionType type) {
        // The quest q is built from collect_item, DIAMOND and 1; the diamond given below is what
        // makes QUEST_READY hold.
        quest("q", "collect_item", "DIAMOND", 1);
        String arg = switch (type) {
            case HAS_PERMISSION -> "story.vip";
            case HAS_ITEM -> "diamond:2";
            default -> "q";
        };
        // Each case first leaves its condition unmet: q unstarted for QUEST_ACTIVE and
        // QUEST_COMPLETED, started for QUEST_NOT_STARTED, started with no diamond for QUEST_READY,
        // one diamond against diamond:2 for HAS_ITEM, story.vip denied for HAS_PERMISSION.
        player.setPermission("story.vip", false);
        if (type == ConditionType.QUEST_NOT_STARTED) plugin.getQuestManager().tryStartQuest(player, "q", false);
        if (type == ConditionType.QUEST_READY) plugin.getQuestManager().tryStartQuest(player, "q", false);
        if (type == ConditionType.HAS_ITEM) give(Material.DIAMOND, 1);

        Dialogue d = new Dialogue("cond");
        DialogueOption gated = option("gated");
        gated.getConditions().add(new DialogueCondition(type, arg));
        node(d, "start", "Hi").getOptions().add(gated);
        plugin.getDialogueManager().save(d);
        run("dialogue open cond");
        assertFalse(buttons().contains("gated"), type + " shown before it holds");

        // Each case then makes its condition hold: reset q, start it, give one more diamond (1 + 1
        // = 2 for HAS_ITEM, 1 for QUEST_READY), force-complete it, or grant the permission. This
        // switch statement has no default, so a new ConditionType would reach the assert unchanged
        // and fail.
        switch (type) {
            case QUEST_NOT_STARTED -> plugin.getQuestManager().resetQuest(player, "q");
            case QUEST_ACTIVE -> plugin.getQuestManager().tryStartQuest(player, "q", false);
            case QUEST_READY, HAS_ITEM -> give(Material.DIAMOND, 1);
            case QUEST_COMPLETED -> plugin.getQuestManager().forceCompleteQuest(player, "q");
            case HAS_PERMISSION -> player.setPermission("story.vip", true);
        }
        run("dialogue open cond");
        assertTrue(buttons().contains("gated"), type + " hidden although it holds");
    }

    /** Choosing an option runs its action; placeholders in the argument are resolved first. */
    @ParameterizedTest
    @EnumSource(ActionType.class)
    void eachActionTypeTakesEffect(ActionType type) {
        // All cases share quest q, cutscene intro and five emeralds; COMPLETE_QUEST also starts q
        // and hands over the diamond its objective names.
        quest("q", "collect_item", "DIAMOND", 1);
        cutscene("intro");
        give(Material.EMERALD, 5);
        if (type == ActionType.COMPLETE_QUEST) {
            plugin.getQuestManager().tryStartQuest(player, "q", false);
            give(Material.DIAMOND, 1);
        }
        // This switch expression has no default, so it must name every ActionType: a new constant
        // stops compilation until it gets an argument here.
        String arg = switch (type) {
            case GOTO_NODE -> "second";
            case START_QUEST, COMPLETE_QUEST -> "q";
            case PLAY_CUTSCENE -> "intro";
            // {player} is replaced by the player's name before the console runs the command, which
            // is how it starts q for this player.
            case RUN_CONSOLE_CMD -> "/questadmin give q {player}";
            case RUN_PLAYER_CMD -> "dialogue create by_player";
            case GIVE_ITEM -> "diamond:3";
            case TAKE_ITEM -> "emerald:2";
            case PLAY_SOUND -> "BLOCK_NOTE_BLOCK_PLING";
            case CLOSE -> "";
        };
        Dialogue d = twoNodes("act", DialogueDisplayMode.NATIVE_DIALOG);
        // The extra option do joins go and bye on the start node; pressing it runs just its one
        // action.
        d.getNodes().get("start").getOptions().add(option("do", new DialogueAction(type, arg)));
        plugin.getDialogueManager().save(d);
        run("dialogue open act");
        press("do");

        switch (type) {
            case GOTO_NODE -> assertEquals("second", dialogTitle());
            case START_QUEST, RUN_CONSOLE_CMD -> assertEquals(QuestStatus.ACTIVE, status("q"));
            case COMPLETE_QUEST -> assertEquals(QuestStatus.COMPLETED, status("q"));
            case PLAY_CUTSCENE -> assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
            case RUN_PLAYER_CMD -> assertTrue(data("dialogues/by_player.yml").isFile());
            // No diamonds are given for GIVE_ITEM, so 3 is exactly diamond:3; five emeralds minus
            // emerald:2 leaves 3.
            case GIVE_ITEM -> assertEquals(3, count(Material.DIAMOND));
            case TAKE_ITEM -> assertEquals(3, count(Material.EMERALD));
            case PLAY_SOUND -> assertTrue(output().getLast().startsWith("sound: ") && output().getLast().contains("pling"),
                    output().getLast());
            case CLOSE -> assertNull(player.getDialog());
        }
    }

    @Test
    void dialogueFileReadsBackEqualAfterSave() {
        // Saving, reloading all files and saving the loaded copy must give the same YAML text, so
        // the tooltip and condition set here survive a round trip.
        Dialogue d = twoNodes("round", DialogueDisplayMode.CHAT);
        DialogueOption o = d.getNodes().get("start").getOptions().getFirst();
        o.setTooltip("tip");
        o.getConditions().add(new DialogueCondition(ConditionType.HAS_ITEM, "diamond:2"));
        plugin.getDialogueManager().save(d);
        YamlConfiguration written = yaml("dialogues/round.yml");
        plugin.getDialogueManager().loadAll();
        plugin.getDialogueManager().save(plugin.getDialogueManager().get("round"));
        assertEquals(written.saveToString(), yaml("dialogues/round.yml").saveToString());
    }
}
