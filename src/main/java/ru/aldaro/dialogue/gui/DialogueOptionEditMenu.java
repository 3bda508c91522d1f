/*
 * Builds a five-row inventory menu for one answer option of a dialogue node: its label, tooltip,
 * conditions and actions. The conditions fill row three and the actions fill row four, up to seven
 * of each. On each condition or action item, a left click cycles its type, a right click prompts
 * for its argument, and shift plus right click deletes it. Every change calls save on the owning
 * dialogue and then redraws, or reopens after a prompt. The node is kept only so the back button
 * can rebuild DialogueNodeEditMenu.
 */
package ru.aldaro.dialogue.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueAction;
import ru.aldaro.dialogue.model.DialogueCondition;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/** Editor for one option's label, tooltip, conditions and actions. */
public final class DialogueOptionEditMenu extends BaseMenu {

    /**
     * Used only to call save after each change and to read the start node id for new actions.
     */
    private final Dialogue dialogue;
    /**
     * Not edited here; it is passed back to DialogueNodeEditMenu by the back button.
     */
    private final DialogueNode node;
    private final DialogueOption option;

    public DialogueOptionEditMenu(AldaRoPlugin plugin, Player player,
                                  Dialogue dialogue, DialogueNode node, DialogueOption option) {
        // The title is filled with the option id, and the id itself can't be changed in this menu.
        super(plugin, player, 5, plugin.getMessages().raw(player, "dialogue.option.title", "id", option.getId()));
        this.dialogue = dialogue;
        this.node = node;
        this.option = option;
    }

    @Override
    protected void build() {
        // Runs first so the buttons placed below can replace border panes where their slots
        // overlap.
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // label
        setButton(10, TextUtil.item(Material.NAME_TAG,
                tr("dialogue.option.label-btn.title", "label", option.getLabel()),
                trList("dialogue.option.label-btn.lore")), e ->
                plugin.getDialogInputService().promptText(player,
                        tr("dialogue.option.label-dialog.title"),
                        tr("dialogue.option.label-dialog.hint"),
                        tr("dialogue.option.label-dialog.label"),
                        option.getLabel(), val -> { option.setLabel(val); plugin.getDialogueManager().save(dialogue); open(); }, this::open));

        // tooltip
        setButton(11, TextUtil.item(Material.PAPER,
                tr("dialogue.option.tooltip-btn.title",
                        "tooltip", option.getTooltip().isEmpty() ? tr("common.none") : option.getTooltip()),
                trList("dialogue.option.tooltip-btn.lore")), e -> {
            // A right click clears the tooltip to an empty string. The chat renderer then shows
            // its default click hint instead.
            if (e.isRightClick()) { option.setTooltip(""); plugin.getDialogueManager().save(dialogue); redraw(); return; }
            // Unlike the condition argument, the tooltip text is stored without trimming.
            plugin.getDialogInputService().promptText(player,
                    tr("dialogue.option.tooltip-dialog.title"),
                    tr("dialogue.option.tooltip-dialog.hint"),
                    tr("dialogue.option.tooltip-dialog.label"),
                    option.getTooltip(), val -> { option.setTooltip(val); plugin.getDialogueManager().save(dialogue); open(); }, this::open);
        });

        // Add condition
        setButton(18, TextUtil.item(Material.COMPARATOR,
                tr("dialogue.option.add-cond-btn.title"),
                trList("dialogue.option.add-cond-btn.lore")), e -> {
            // New conditions use the no-argument constructor, so their starting type and argument
            // depend on DialogueCondition. The player then sets them by clicking the item.
            option.getConditions().add(new DialogueCondition());
            plugin.getDialogueManager().save(dialogue);
            redraw();
        });
        // Seven slots fill the row after the add button in slot 18. Any condition past the seventh
        // gets no button.
        int[] condSlots = {19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < condSlots.length && i < option.getConditions().size(); i++) {
            // Captured for deletion only. The redraw after a removal rebuilds every button, so the
            // indexes stay in line with the list.
            final int idx = i;
            DialogueCondition c = option.getConditions().get(i);
            setButton(condSlots[i], TextUtil.item(Material.REDSTONE_TORCH,
                    tr("dialogue.option.cond-item.title", "index", i + 1, "type", trEnum(c.getType())),
                    trList("dialogue.option.cond-item.lore",
                            "arg", c.getArgument().isEmpty() ? tr("common.not-set") : c.getArgument())), e -> {
                // This check must come before the plain right-click check, because shift plus
                // right click also counts as a right click.
                if (e.isShiftClick() && e.isRightClick()) {
                    option.getConditions().remove(idx); plugin.getDialogueManager().save(dialogue); redraw(); return;
                }
                if (e.isRightClick()) {
                    // Prompts with the current argument. The result is trimmed before storing, so
                    // "  x " is saved as "x".
                    plugin.getDialogInputService().promptText(player,
                            tr("dialogue.option.cond-dialog.title"),
                            tr("dialogue.option.cond-dialog.hint"),
                            tr("dialogue.option.cond-dialog.label"),
                            c.getArgument(), val -> { c.setArgument(val.trim()); plugin.getDialogueManager().save(dialogue); open(); }, this::open);
                } else {
                    // A left click moves the condition to the next type with next() and keeps its
                    // argument. The title shows the translated type name.
                    c.setType(c.getType().next()); plugin.getDialogueManager().save(dialogue); redraw();
                }
            });
        }

        // Add action
        setButton(27, TextUtil.item(Material.EMERALD,
                tr("dialogue.option.add-act-btn.title"),
                trList("dialogue.option.add-act-btn.lore")), e -> {
            // Each new action starts as a jump to the dialogue's start node. Cycling its type
            // later keeps that argument unless the player changes it.
            option.getActions().add(new DialogueAction(DialogueAction.ActionType.GOTO_NODE, dialogue.getStartNodeId()));
            plugin.getDialogueManager().save(dialogue);
            redraw();
        });
        // Seven slots fill the row after the add button in slot 27, so actions past the seventh
        // get no button.
        int[] actSlots = {28, 29, 30, 31, 32, 33, 34};
        for (int i = 0; i < actSlots.length && i < option.getActions().size(); i++) {
            final int idx = i;
            DialogueAction a = option.getActions().get(i);
            setButton(actSlots[i], TextUtil.item(Material.COMMAND_BLOCK,
                    tr("dialogue.option.act-item.title", "index", i + 1, "type", trEnum(a.getType())),
                    trList("dialogue.option.act-item.lore",
                            "arg", a.getArgument().isEmpty() ? tr("common.none") : a.getArgument())), e -> {
                // Must come before the right-click check for the same reason as with the
                // conditions.
                if (e.isShiftClick() && e.isRightClick()) {
                    option.getActions().remove(idx); plugin.getDialogueManager().save(dialogue); redraw(); return;
                }
                if (e.isRightClick()) {
                    // The action argument is stored exactly as typed, without trimming.
                    plugin.getDialogInputService().promptText(player,
                            tr("dialogue.option.act-dialog.title"),
                            tr("dialogue.option.act-dialog.hint"),
                            tr("dialogue.option.act-dialog.label"),
                            a.getArgument(), val -> { a.setArgument(val); plugin.getDialogueManager().save(dialogue); open(); }, this::open);
                } else {
                    // Cycles the action type and leaves the argument unchanged.
                    a.setType(a.getType().next()); plugin.getDialogueManager().save(dialogue); redraw();
                }
            });
        }

        // Builds a new node editor, which reads the current node state, so changes made here show
        // there.
        setButton(40, TextUtil.item(Material.ARROW, tr("dialogue.option.back-to-node")),
                e -> new DialogueNodeEditMenu(plugin, player, dialogue, node).open());
    }
}
