/*
 * Turns one dialogue node into a Paper native Dialog and shows it to the player. The node's lines
 * are placeholder-resolved and joined into a single plain-message body, and the speaker becomes
 * the title. Each visible option becomes a single-use button; its click schedules
 * DialogueManager.executeOption on the main thread. With no options the dialog is a notice that
 * has only a close button; otherwise it is a one-column multi-action list with the close button as
 * its exit action.
 */
package ru.aldaro.dialogue.manager;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.util.TextUtil;

/**
 * Native Minecraft Dialog rendering via the registry builder API.
 */
public final class NativeDialogueRenderer {

    private final AldaRoPlugin plugin;

    public NativeDialogueRenderer(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    public void showNode(Player player, Dialogue dialogue, DialogueNode node,
                         NpcData npc, List<DialogueOption> visibleOptions) {
        Map<String, String> ctx = DialogueManager.buildContext(plugin.getMessages(), player, npc);
        // The speaker name goes through the same {npc} context as the lines and labels.
        String speaker = plugin.getPlaceholderResolver().resolve(player, node.getSpeakerName(), ctx);

        List<DialogBody> body = new ArrayList<>();
        StringBuilder combined = new StringBuilder();
        for (int i = 0; i < node.getLines().size(); i++) {
            // Lines are separated by newlines with no trailing newline, so two lines "a" and "b"
            // become "a\nb".
            if (i > 0) combined.append("\n");
            combined.append(plugin.getPlaceholderResolver()
                    .resolve(player, node.getLines().get(i), ctx));
        }
        // A node with no lines, or a single line that resolves to empty, gets no body element at
        // all.
        if (!combined.isEmpty()) {
            body.add(DialogBody.plainMessage(TextUtil.parse(combined.toString()), 310));
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (DialogueOption opt : visibleOptions) {
            String label = plugin.getPlaceholderResolver().resolve(player, opt.getLabel(), ctx);
            String tip = opt.getTooltip().isEmpty() ? ""
                    : plugin.getPlaceholderResolver().resolve(player, opt.getTooltip(), ctx);

            ActionButton.Builder b = ActionButton.builder(TextUtil.parse(label)).width(220);
            if (!tip.isEmpty()) b.tooltip(TextUtil.parse(tip));

            // runTask moves executeOption out of the click callback onto the server scheduler.
            // uses(1) lets each button's callback fire only once. The player, dialogue, option and
            // NPC are those captured when the dialog was built.
            b.action(DialogAction.customClick((view, audience) -> Bukkit.getScheduler().runTask(plugin,
                            () -> plugin.getDialogueManager().executeOption(player, dialogue, opt, npc)),
                    ClickCallback.Options.builder().uses(1).build()));
            buttons.add(b.build());
        }

        // The close button carries no action, so clicking it never reaches executeOption.
        ActionButton closeBtn = ActionButton.builder(TextUtil.parse(plugin.getMessages()
                .raw(player, "dialogue.native.close")))
                .width(120)
                .build();

        // An empty options list uses the notice type, which holds a single button. Both variants
        // allow Escape to close and set pause to false.
        Dialog dialog = buttons.isEmpty()
                ? Dialog.create(b -> b.empty()
                .base(DialogBase.builder(TextUtil.parse(speaker))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(body)
                        .build())
                .type(DialogType.notice(closeBtn)))
                : Dialog.create(b -> b.empty()
                .base(DialogBase.builder(TextUtil.parse(speaker))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(buttons)
                        .columns(1)
                        .exitAction(closeBtn)
                        .build()));

        player.showDialog(dialog);
    }
}
