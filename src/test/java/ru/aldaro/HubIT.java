/*
 * A. The hub: /aldaro opens it, its tiles open the editors, and the placeholder help dialog shows.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class HubIT extends PluginFixture {

    @Test
    void aldaroCommandOpensHubWhoseTilesOpenTheEditors() {
        run("aldaro");
        assertEquals("AldaRo", menuTitle());
        assertEquals("Cutscenes", itemName(10));
        click(10);
        assertEquals(plugin.getMessages().raw(player, "cutscene.gui.list.title").replaceAll("<[^>]+>", ""), menuTitle());
    }

    @Test
    void placeholderHelpShowsInfoDialog() {
        run("aldaro");
        click(23);
        assertNotNull(player.getDialog());
    }
}
