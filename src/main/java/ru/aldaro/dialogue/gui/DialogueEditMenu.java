/*
 * Chest editor for a single dialogue. The top row renames it, cycles its display mode, sets the
 * start node, shows placeholder help, test-plays it and deletes it; the middle rows list its
 * nodes. Every change is written to the dialogue object and saved through the dialogue manager at
 * once, then the menu is rebuilt: redraw() after a plain click, open() after a text prompt
 * returns, with this::open as the cancel path. Node clicks pass the same dialogue and node objects
 * to DialogueNodeEditMenu.
 */
package ru.aldaro.dialogue.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.PlaceholderResolver;
import ru.aldaro.util.TextUtil;

public final class DialogueEditMenu extends BaseMenu {

    /**
     * Edited in place; the same instance goes to the manager on every save and to the node editor.
     */
    private final Dialogue dialogue;

    public DialogueEditMenu(AldaRoPlugin plugin, Player player, Dialogue dialogue) {
        // Six rows give 54 slots; the title embeds the dialogue id.
        super(plugin, player, 6, plugin.getMessages().raw(player, "dialogue.edit.title", "id", dialogue.getId()));
        this.dialogue = dialogue;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        setButton(10, TextUtil.item(Material.NAME_TAG,
                tr("dialogue.edit.name-btn.title", "name", dialogue.getDisplayName()),
                trList("dialogue.edit.name-btn.lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("dialogue.edit.name-dialog.title"),
                        tr("dialogue.edit.name-dialog.hint"),
                        tr("dialogue.edit.name-dialog.label"),
                        dialogue.getDisplayName(), val -> {
                            dialogue.setDisplayName(val);
                            plugin.getDialogueManager().save(dialogue);
                            open();
                        }, this::open));

        setButton(11, TextUtil.item(Material.PAINTING,
                tr("dialogue.edit.mode-btn.title", "mode", trEnum(dialogue.getDisplayMode())),
                trList("dialogue.edit.mode-btn.lore")), e -> {
            // Each click moves to the mode returned by next() and saves before redrawing, so the
            // button label shows the stored value.
            dialogue.setDisplayMode(dialogue.getDisplayMode().next());
            plugin.getDialogueManager().save(dialogue);
            redraw();
        });

        setButton(12, TextUtil.item(Material.OAK_DOOR,
                tr("dialogue.edit.start-node-btn.title", "node", dialogue.getStartNodeId()),
                trList("dialogue.edit.start-node-btn.lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("dialogue.edit.start-node-dialog.title"),
                        tr("dialogue.edit.start-node-dialog.hint"),
                        tr("dialogue.edit.start-node-dialog.label"),
                        dialogue.getStartNodeId(), val -> {
                            // Only trimmed; the start badge below appears on whichever node has an
                            // id equal to this string.
                            dialogue.setStartNodeId(val.trim());
                            plugin.getDialogueManager().save(dialogue);
                            open();
                        }, this::open));

        setButton(14, TextUtil.item(Material.KNOWLEDGE_BOOK,
                tr("dialogue.edit.placeholders-btn.title"),
                trList("dialogue.edit.placeholders-btn.lore")),
                e -> plugin.getDialogInputService().showInfoDialog(player,
                        tr("dialogue.edit.placeholders-btn.dialog-title"),
                        PlaceholderResolver.getHelpLines(plugin.getMessages(), player), this::open));

        setButton(15, TextUtil.item(Material.SPYGLASS,
                tr("dialogue.edit.test-btn.title"),
                trList("dialogue.edit.test-btn.lore")), e -> {
            // The editor closes before the dialogue opens, so the test runs like a real
            // conversation; the third argument is null.
            player.closeInventory();
            plugin.getDialogueManager().open(player, dialogue, null);
        });

        // Deletion requires a shift-click; a plain click only asks for confirmation.
        setButton(16, TextUtil.item(Material.TNT,
                tr("dialogue.edit.delete-btn.title"),
                trList("dialogue.edit.delete-btn.lore")), e -> {
            // After deleting, the dialogue no longer exists, so the list menu opens instead of
            // this one being redrawn.
            if (e.isShiftClick()) {
                plugin.getDialogueManager().delete(dialogue.getId());
                plugin.getMessages().send(player, "dialogue.deleted", Map.of("id", dialogue.getId()));
                new DialogueListMenu(plugin, player).open();
            } else {
                plugin.getMessages().send(player, "dialogue.edit.delete-confirm");
            }
        });

        // 21 slots, the inner seven columns of the third to fifth rows; nodes after the 21st are
        // not shown, as there is no paging.
        int[] nodeSlots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        // Copied into a list so nodes can be indexed; the order is that of the node map's values.
        List<DialogueNode> nodes = new ArrayList<>(dialogue.getNodes().values());
        for (int i = 0; i < nodeSlots.length && i < nodes.size(); i++) {
            DialogueNode node = nodes.get(i);
            boolean isStart = node.getId().equals(dialogue.getStartNodeId());
            String badge = isStart ? tr("dialogue.edit.node-item.start-badge") : "";
            setButton(nodeSlots[i], TextUtil.item(isStart ? Material.EMERALD_BLOCK : Material.BOOK,
                    tr("dialogue.edit.node-item.title", "id", node.getId(), "badge", badge),
                    trList("dialogue.edit.node-item.lore",
                            "speaker", node.getSpeakerName(),
                            "lines", node.getLines().size(),
                            "options", node.getOptions().size())),
                    e -> {
                        // Shift plus right click removes the node and saves at once, with no
                        // confirmation, and the start node id is left as it was; any other click
                        // opens the node editor.
                        if (e.isShiftClick() && e.isRightClick()) {
                            dialogue.getNodes().remove(node.getId());
                            plugin.getDialogueManager().save(dialogue);
                            redraw();
                        } else {
                            new DialogueNodeEditMenu(plugin, player, dialogue, node).open();
                        }
                    });
        }

        setButton(48, TextUtil.item(Material.EMERALD, tr("dialogue.edit.add-node-btn")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("dialogue.edit.add-node-dialog.title"),
                        tr("dialogue.edit.add-node-dialog.hint"),
                        tr("dialogue.edit.add-node-dialog.label"), "", id -> {
                            String clean = id.trim();
                            // Rejects ids that fail TextUtil.isValidId or already exist as node
                            // keys, so an existing node is never replaced; the menu reopens after
                            // the message.
                            if (!TextUtil.isValidId(clean) || dialogue.getNodes().containsKey(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                                return;
                            }
                            DialogueNode n = new DialogueNode(clean);
                            // A new node starts with one localized default line and, once saved,
                            // opens straight in its editor.
                            n.getLines().add(tr("dialogue.edit.default-node-line"));
                            dialogue.getNodes().put(clean, n);
                            plugin.getDialogueManager().save(dialogue);
                            new DialogueNodeEditMenu(plugin, player, dialogue, n).open();
                        }, this::open));

        setButton(49, TextUtil.item(Material.ARROW, tr("dialogue.edit.back-to-list")),
                e -> new DialogueListMenu(plugin, player).open());
    }
}
