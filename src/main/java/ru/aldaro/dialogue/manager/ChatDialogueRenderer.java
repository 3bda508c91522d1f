/*
 * Plays a dialogue node in chat instead of a GUI. It sends a header, sends the node's lines spaced
 * out with scheduler tasks, and then sends clickable option lines. Each click runs a hidden
 * command carrying a per-session token and the option id. showNode stores one session and one task
 * list per player, and replaces both on every call. handleClick checks the token against the
 * stored session and passes the matching option to the DialogueManager. cancelTasks stops the
 * pending messages and drops the session.
 */
package ru.aldaro.dialogue.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.dialogue.model.DialogueNode;
import ru.aldaro.dialogue.model.DialogueOption;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

/**
 * Renders dialogue nodes in the player's chat instead of opening an inventory GUI.
 *
 * <p>How it works:</p>
 * <ol>
 *   <li>The line-by-line speaker text is sent as plain chat messages over time.</li>
 *   <li>After all lines are sent, clickable option buttons are appended.</li>
 *   <li>Clicking an option runs a hidden command ({@code /sc _dlgclick <token> <optionId>}).
 *       The handler resolves the correct option from the stored session and executes it.</li>
 * </ol>
 */
public final class ChatDialogueRenderer {

    /**
     * Supplies the scheduler owner, messages, placeholder resolver and dialogue manager.
     */
    private final AldaRoPlugin plugin;

    /** player UUID → current chat session. */
    private final Map<UUID, ChatSession> activeSessions = new HashMap<>();
    /** tasks scheduled per player, for cleanup. */
    private final Map<UUID, List<BukkitTask>> pendingTasks = new HashMap<>();

    public ChatDialogueRenderer(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /** Shows a node in chat, replacing any session the player already has. */
    public void showNode(Player player, Dialogue dialogue, DialogueNode node, NpcData npc,
                         List<DialogueOption> visibleOptions) {
        // Stops lines and options still pending from the player's previous node, so two nodes
        // never interleave in chat.
        cancelTasks(player.getUniqueId());
        // Takes the first eight characters of a random UUID string. Buttons from an older message
        // carry an older token and are rejected.
        String token = UUID.randomUUID().toString().substring(0, 8);
        ChatSession session = new ChatSession(token, dialogue, node, npc, visibleOptions);
        activeSessions.put(player.getUniqueId(), session);

        // The placeholder context is built once and reused for the speaker, every line, and every
        // label and tooltip.
        Map<String, String> ctx = DialogueManager.buildContext(plugin.getMessages(), player, npc);
        String speaker = plugin.getPlaceholderResolver().resolve(player, node.getSpeakerName(), ctx);

        // Speaker header
        player.sendMessage(TextUtil.parse("<dark_gray><strikethrough>                                        </strikethrough>"));
        // The speaker name is resolved but not escaped, so any tags it contains are parsed by
        // TextUtil.parse.
        player.sendMessage(TextUtil.parse(" " + speaker + "<gray>:"));

        // Send lines one by one with the configured delay
        int delayPerLine = Math.max(1, node.getLineDelayTicks());
        List<String> lines = node.getLines();
        List<BukkitTask> tasks = new ArrayList<>();

        // Line i is scheduled at i * delay ticks. With 3 lines and a delay of 20, they arrive at
        // ticks 0, 20 and 40.
        for (int i = 0; i < lines.size(); i++) {
            final int lineIdx = i;
            BukkitTask t = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The task runs later, so it skips a player who has left by then.
                if (!player.isOnline()) return;
                String resolved = plugin.getPlaceholderResolver().resolve(player, lines.get(lineIdx), ctx);
                player.sendMessage(TextUtil.parse("  <white>" + resolved));
                // The node sound plays again with each line.
                playVoice(player, node.getSound());
            }, (long) i * delayPerLine);
            tasks.add(t);
        }

        // After all lines, show options
        long optionsDelay = (long) lines.size() * delayPerLine + 2L;
        BukkitTask optTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            // With no visible options, only the closing rule is sent and no button can be clicked.
            if (!visibleOptions.isEmpty()) {
                player.sendMessage(Component.empty());
                for (DialogueOption opt : visibleOptions) {
                    String label = plugin.getPlaceholderResolver().resolve(player, opt.getLabel(), ctx);
                    // An empty tooltip falls back to a generic hint, so every button has hover
                    // text.
                    String tip = opt.getTooltip().isEmpty()
                            ? plugin.getMessages().raw(player, "dialogue.chat.click-to-select")
                            : plugin.getPlaceholderResolver().resolve(player, opt.getTooltip(), ctx);

                    // The command holds the session token and the option id, separated by spaces.
                    Component btn = TextUtil.parse("  <yellow>▸ " + label)
                            .clickEvent(ClickEvent.runCommand("/sc _dlgclick " + token + " " + opt.getId()))
                            .hoverEvent(HoverEvent.showText(TextUtil.parse(tip)));
                    player.sendMessage(btn);
                }
            }
            player.sendMessage(TextUtil.parse("<dark_gray><strikethrough>                                        </strikethrough>"));
        }, optionsDelay);
        tasks.add(optTask);
        // Overwrites the player's task list. The earlier list was already cancelled and removed at
        // the start of showNode.
        pendingTasks.put(player.getUniqueId(), tasks);
    }

    /** Handles a click on a chat option button. */
    public void handleClick(Player player, String token, String optionId) {
        ChatSession session = activeSessions.get(player.getUniqueId());
        // A missing session or an older token both count as an expired click.
        if (session == null || !session.token.equals(token)) {
            plugin.getMessages().send(player, "dialogue.expired");
            return;
        }
        // Removed before the option is looked up, so a second click on the same buttons gets the
        // expired message. An unknown option id also ends the session without running anything.
        activeSessions.remove(player.getUniqueId());
        // Look up the option among the options shown in this session
        for (DialogueOption opt : session.options) {
            if (opt.getId().equals(optionId)) {
                plugin.getDialogueManager().executeOption(player, session.dialogue, opt, session.npc);
                return;
            }
        }
    }

    /**
     * Cancels every task scheduled for the player and forgets the session, so buttons already in
     * chat become expired.
     */
    public void cancelTasks(UUID playerUuid) {
        List<BukkitTask> tasks = pendingTasks.remove(playerUuid);
        if (tasks != null) {
            for (BukkitTask t : tasks) t.cancel();
        }
        activeSessions.remove(playerUuid);
    }

    private static void playVoice(Player player, String soundRaw) {
        // Always passes volume 0.7 and pitch 1.05; SoundUtil interprets the sound string.
        SoundUtil.play(player, soundRaw, 0.7f, 1.05f);
    }

    /**
     * Holds what a click needs: the token to check, the dialogue and NPC to pass on, and the
     * options shown.
     */
    private record ChatSession(
            String token,
            Dialogue dialogue,
            DialogueNode node,
            NpcData npc,
            List<DialogueOption> options) { }
}
