/*
 * A. The hub: /aldaro opens it with live counts, each tile opens its editor, and the placeholder help
 * dialog lists the placeholders and goes back to the hub.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.junit.jupiter.api.Test;

import standin.entity.StandInPlayer.Click;

class HubIT extends PluginFixture {

    @Test
    void aldaroCommandOpensHubWhoseTilesOpenTheEditors() {
        run("npc create guard");
        run("aldaro");
        // The hub's title is plain AldaRo and slot 10 is the Cutscenes tile.
        assertEquals("AldaRo", menuTitle());
        assertEquals("Cutscenes", itemName(10));
        // Slot 12's lore counts the one NPC created above as "Total: 1", compared as plain text.
        assertTrue(slot(12).getItemMeta().lore().stream()
                .anyMatch(l -> PlainTextComponentSerializer.plainText().serialize(l).equals("Total: 1")));
        // Each row is slot, click type and the title key of the menu the click should open; the
        // hub is reopened before every click because each click leaves it. Slot 16 gives the admin
        // quest list on a left click and the journal on a right click.
        for (String row : List.of("10 LEFT cutscene.gui.list.title", "12 LEFT npc.browser.title",
                "14 LEFT dialogue.list.title", "16 LEFT quest.gui.admin-list.title", "16 RIGHT quest.gui.journal.title",
                "19 LEFT trigger.menu.list-title", "21 LEFT ambient.gui.list.title")) {
            String[] tile = row.split(" ");
            run("aldaro");
            click(Integer.parseInt(tile[0]), Click.valueOf(tile[1]));
            assertEquals(text(tile[2]), menuTitle(), row);
        }
        run("aldaro");
        click(31);
        // Slot 31 leaves no plugin menu on top: the top inventory has no holder.
        assertNull(player.getOpenInventory().getTopInventory().getHolder());
    }

    @Test
    void placeholderHelpShowsInfoDialog() {
        run("aldaro");
        click(23);
        assertNotNull(player.getDialog());
        String body = player.getDialog().base().body().stream()
                .map(b -> PlainTextComponentSerializer.plainText().serialize(((PlainMessageDialogBody) b).contents()))
                .collect(Collectors.joining("\n"));
        // The help text must name each of these placeholders, the % form among them.
        for (String token : List.of("{player}", "{balance}", "{max_online}", "{cutscene_name}", "%")) {
            assertTrue(body.contains(token), token);
        }
        // The dialog's first button goes back to the hub, which is open one tick later.
        player.pressDialogButton(0, Map.of());
        tick(1);
        assertEquals("AldaRo", menuTitle());
    }
}
