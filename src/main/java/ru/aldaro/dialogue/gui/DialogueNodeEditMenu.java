/*
 * Builds a five-row inventory menu for editing one dialogue node: the speaker name, the text
 * lines, the sound, the delay between lines, and up to fourteen answer options. Each button either
 * changes the node right away or opens a text or number prompt. The prompt's accept callback
 * writes the value, calls save on the whole dialogue, and reopens this menu. The cancel callback
 * only reopens it, so the node stays unchanged. Option buttons open DialogueOptionEditMenu, which
 * links back here with the same dialogue and node.
 */
package ru.aldaro.dialogue.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/** Editor for a single dialogue node (speaker, lines, sound, delay, options). */
public final class DialogueNodeEditMenu extends BaseMenu {

    /**
     * The whole dialogue is kept because every change saves the dialogue, not just this node.
     */
    private final Dialogue dialogue;
    private final DialogueNode node;

    public DialogueNodeEditMenu(AldaRoPlugin plugin, Player player,
                                Dialogue dialogue, DialogueNode node) {
        // Five rows give slots 0 to 44; the title is filled with the node id.
        super(plugin, player, 5, plugin.getMessages().raw(player, "dialogue.node.title", "id", node.getId()));
        this.dialogue = dialogue;
        this.node = node;
    }

    @Override
    protected void build() {
        // Runs first so the buttons placed below can replace border panes where their slots
        // overlap.
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Speaker name
        setButton(10, TextUtil.item(Material.NAME_TAG,
                tr("dialogue.node.speaker-btn.title", "speaker", node.getSpeakerName()),
                trList("dialogue.node.speaker-btn.lore")), e ->
                plugin.getDialogInputService().promptText(player,
                        tr("dialogue.node.speaker-dialog.title"),
                        tr("dialogue.node.speaker-dialog.hint"),
                        tr("dialogue.node.speaker-dialog.label"),
                        node.getSpeakerName(), val -> { node.setSpeakerName(val); plugin.getDialogueManager().save(dialogue); open(); }, this::open));

        // Lines
        setButton(11, TextUtil.item(Material.PAPER,
                tr("dialogue.node.lines-btn.title", "count", node.getLines().size()),
                trList("dialogue.node.lines-btn.lore")), e ->
                plugin.getDialogInputService().promptText(player,
                        tr("dialogue.node.lines-dialog.title"),
                        tr("dialogue.node.lines-dialog.hint"),
                        tr("dialogue.node.lines-dialog.label"),
                        String.join(";;", node.getLines()), 1024, val -> {
                    // The prompt shows the lines joined with ";;" and this splits them back apart.
                    // Blank pieces are dropped and the rest are trimmed, so "Hi;; ;;Bye " becomes
                    // ["Hi", "Bye"]. Empty input gives a node with no lines.
                    List<String> newLines = new ArrayList<>();
                    for (String s : val.split(";;")) {
                        if (!s.isBlank()) newLines.add(s.trim());
                    }
                    node.setLines(newLines);
                    plugin.getDialogueManager().save(dialogue);
                    open();
                }, this::open));

        // Sound
        setButton(12, TextUtil.item(Material.NOTE_BLOCK,
                tr("dialogue.node.sound-btn.title", "sound", node.getSound().isEmpty() ? tr("common.none") : node.getSound()),
                trList("dialogue.node.sound-btn.lore")), e -> {
            // A right click clears the sound to an empty string and redraws without a prompt. The
            // button title then shows the "none" text.
            if (e.isRightClick()) { node.setSound(""); plugin.getDialogueManager().save(dialogue); redraw(); return; }
            // A left click prompts with the current sound string as the starting value and trims
            // the result before storing it.
            plugin.getDialogInputService().promptText(player,
                    tr("dialogue.node.sound-dialog.title"),
                    tr("dialogue.node.sound-dialog.hint"),
                    tr("dialogue.node.sound-dialog.label"),
                    node.getSound(), val -> { node.setSound(val.trim()); plugin.getDialogueManager().save(dialogue); open(); }, this::open);
        });

        // Line delay
        setButton(13, TextUtil.item(Material.CLOCK,
                tr("dialogue.node.delay-btn.title", "ticks", node.getLineDelayTicks()),
                trList("dialogue.node.delay-btn.lore")), e ->
                plugin.getDialogInputService().promptInt(player,
                        tr("dialogue.node.delay-dialog.title"),
                        tr("dialogue.node.delay-dialog.hint"),
                        node.getLineDelayTicks(), 0, 200, val -> { node.setLineDelayTicks(val); plugin.getDialogueManager().save(dialogue); open(); }, this::open));

        // Two rows of seven slots inside the border, so at most 14 options get buttons. Options
        // past the fourteenth stay in the list but can't be edited here.
        int[] optSlots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        List<DialogueOption> options = node.getOptions();
        for (int i = 0; i < optSlots.length && i < options.size(); i++) {
            // The index is captured when the menu is built. It stays correct for deletion because
            // every removal is followed by a redraw that rebuilds all buttons with new indexes.
            final int idx = i;
            DialogueOption opt = options.get(i);
            setButton(optSlots[i], TextUtil.item(Material.OAK_SIGN,
                    tr("dialogue.node.option-item.title", "label", opt.getLabel()),
                    trList("dialogue.node.option-item.lore",
                            "id", opt.getId(),
                            "conditions", opt.getConditions().size(),
                            "actions", opt.getActions().size())), e -> {
                // Only shift plus right click deletes. Any other click opens the option editor.
                if (e.isShiftClick() && e.isRightClick()) {
                    // Removes the entry from the list that getOptions returned, then saves and
                    // redraws.
                    options.remove(idx); plugin.getDialogueManager().save(dialogue); redraw(); return;
                }
                new DialogueOptionEditMenu(plugin, player, dialogue, node, opt).open();
            });
        }

        setButton(39, TextUtil.item(Material.EMERALD, tr("dialogue.node.add-option-btn")), e -> {
            // The id takes the first number from the list size + 1 upward that no option of the
            // node uses, so with three options the new one is "opt_4" unless that id is taken.
            List<String> used = options.stream().map(DialogueOption::getId).toList();
            int n = options.size() + 1;
            while (used.contains("opt_" + n)) n++;
            String id = "opt_" + n;
            DialogueOption opt = new DialogueOption(id);
            // The option is added and saved before its editor opens, so it stays even if the
            // player leaves that editor at once.
            options.add(opt);
            plugin.getDialogueManager().save(dialogue);
            new DialogueOptionEditMenu(plugin, player, dialogue, node, opt).open();
        });

        // Goes back to the editor for the whole dialogue without saving again, because every
        // change above already saved.
        setButton(41, TextUtil.item(Material.ARROW, tr("dialogue.node.back-to-dialogue")),
                e -> new DialogueEditMenu(plugin, player, dialogue).open());
    }
}
