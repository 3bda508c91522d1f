/*
 * Builds the editor's top menu: a four-row inventory with a glass-pane border and one tile per
 * content manager, each showing that manager's current entry count. It also has buttons for
 * placeholder help, reload and close. Each tile opens the matching list or browser menu for the
 * same player. Counts are read when build() runs, so they show the state at the moment the menu is
 * drawn.
 */
package ru.aldaro.hub;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.gui.AmbientGroupListMenu;
import ru.aldaro.cutscene.gui.CutsceneListMenu;
import ru.aldaro.dialogue.gui.DialogueListMenu;
import ru.aldaro.npc.gui.NpcBrowserMenu;
import ru.aldaro.quest.gui.PlayerQuestJournalMenu;
import ru.aldaro.quest.gui.QuestAdminListMenu;
import ru.aldaro.trigger.gui.TriggerListMenu;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.PlaceholderResolver;
import ru.aldaro.util.TextUtil;

/**
 * First page of the editor - six content tiles, one per subsystem, plus
 * placeholder help, reload and close buttons.
 */
public final class MainHubMenu extends BaseMenu {

    public MainHubMenu(AldaRoPlugin plugin, Player player) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "hub.title"));
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Tiles take every other slot of the two inner rows (10-16 and 19-25), leaving gaps
        // between them; slot 31 is the middle of the bottom row.
        setButton(10,
                TextUtil.item(Material.FILLED_MAP, tr("hub.cutscenes.title"),
                        trList("hub.cutscenes.lore", "count", plugin.getCutsceneManager().getAll().size())),
                e -> new CutsceneListMenu(plugin, player).open());

        setButton(12,
                TextUtil.item(Material.PLAYER_HEAD, tr("hub.npcs.title"),
                        trList("hub.npcs.lore", "count", plugin.getNpcManager().getAll().size())),
                e -> new NpcBrowserMenu(plugin, player).open());

        setButton(14,
                TextUtil.item(Material.WRITABLE_BOOK, tr("hub.dialogues.title"),
                        trList("hub.dialogues.lore", "count", plugin.getDialogueManager().getAll().size())),
                e -> new DialogueListMenu(plugin, player).open());

        setButton(16,
                TextUtil.item(Material.ENCHANTED_BOOK, tr("hub.quests.title"),
                        trList("hub.quests.lore", "count", plugin.getQuestManager().getAll().size())),
                e -> {
                    // A right-click, shifted or not, opens the player's own quest journal; any
                    // other click opens the admin quest list.
                    if (e.isRightClick()) {
                        new PlayerQuestJournalMenu(plugin, player).open();
                    } else {
                        new QuestAdminListMenu(plugin, player).open();
                    }
                });

        setButton(19,
                TextUtil.item(Material.REDSTONE_TORCH, tr("hub.triggers.title"),
                        trList("hub.triggers.lore", "count", plugin.getTriggerManager().getAll().size())),
                e -> new TriggerListMenu(plugin, player).open());

        setButton(21,
                TextUtil.item(Material.AMETHYST_SHARD, tr("hub.ambient.title"),
                        trList("hub.ambient.lore", "count", plugin.getAmbientNpcManager().getAll().size())),
                e -> new AmbientGroupListMenu(plugin, player).open());

        // The help dialog gets this::open as its return action, so closing it brings the player
        // back to this hub.
        setButton(23,
                TextUtil.item(Material.KNOWLEDGE_BOOK, tr("hub.placeholders-btn.title"),
                        trList("hub.placeholders-btn.lore")),
                e -> plugin.getDialogInputService().showInfoDialog(player, tr("hub.placeholders-btn.dialog-title"),
                        PlaceholderResolver.getHelpLines(plugin.getMessages(), player), this::open));

        setButton(25,
                TextUtil.item(Material.SUNFLOWER, tr("hub.reload-btn.title"),
                        trList("hub.reload-btn.lore")),
                e -> {
                    // Everything is reloaded first, and then a new MainHubMenu is opened rather
                    // than this one being redrawn. That way the title, taken in the constructor,
                    // and the tile counts both come from the reloaded state.
                    plugin.reloadAll();
                    plugin.getMessages().send(player, "reloaded");
                    new MainHubMenu(plugin, player).open();
                });

        // Closing the inventory ends the menu without opening another.
        setButton(31, TextUtil.item(Material.BARRIER, tr("common.close")), e -> player.closeInventory());
    }
}
