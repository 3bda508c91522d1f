/*
 * Builds a four-row menu that edits what an NPC does when clicked: its dialogue, quest, cutscene,
 * greeting text, click sound and command list. Each button shows the current value in its lore. A
 * left click opens a picker or text prompt, and a right click clears the value. Every change is
 * written straight into the shared NpcData or its click binding and then saved through the NPC
 * manager before the menu is rebuilt. Cancelling a picker or prompt just reopens this menu
 * unchanged.
 */
package ru.aldaro.npc.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcClickBinding;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.ui.PickerMenus;
import ru.aldaro.util.TextUtil;

public final class NpcBindingsMenu extends BaseMenu {

    /**
     * The same NpcData instance is edited here and handed back to NpcEditMenu, so that menu sees
     * the changes without reloading anything.
     */
    private final NpcData npc;

    public NpcBindingsMenu(AldaRoPlugin plugin, Player player, NpcData npc) {
        // Four rows give slots 0 to 35, so the back button in slot 31 sits in the bottom row.
        super(plugin, player, 4, plugin.getMessages().raw(player, "npc.bindings.title", "id", npc.getId()));
        this.npc = npc;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        // The button lambdas capture this binding object and write to it. Because build runs again
        // on every redraw or open, the lore is re-read from the new values each time.
        NpcClickBinding bind = npc.getClickBinding();
        // An empty string marks an unset value throughout. Ids are shown as "not set", while the
        // greeting and sound are shown as "none".
        String notSet = tr("common.not-set");
        String none = tr("common.none");

        setButton(10, TextUtil.item(Material.WRITABLE_BOOK, tr("npc.bindings.dialogue.title"),
                trList("npc.bindings.dialogue.lore",
                        "id", bind.getDialogueId().isEmpty() ? notSet : bind.getDialogueId())),
                e -> {
                    // A right click clears the value in place and uses redraw, because the
                    // inventory is still open. The picker branch uses open instead, because the
                    // picker has replaced this menu by the time its callback runs.
                    if (e.isRightClick()) {
                        bind.setDialogueId("");
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        // The picked id is trimmed before it is stored, so stray spaces never
                        // count as a non-empty id.
                        PickerMenus.pickDialogue(plugin, player, val -> {
                            bind.setDialogueId(val.trim());
                            plugin.getNpcManager().save(npc);
                            open();
                        }, this::open);
                    }
                });

        setButton(11, TextUtil.item(Material.BOOK, tr("npc.bindings.quest.title"),
                trList("npc.bindings.quest.lore",
                        "id", bind.getQuestId().isEmpty() ? notSet : bind.getQuestId())),
                e -> {
                    // Same clear-or-pick pattern as the dialogue button, applied to the quest id.
                    if (e.isRightClick()) {
                        bind.setQuestId("");
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        PickerMenus.pickQuest(plugin, player, val -> {
                            bind.setQuestId(val.trim());
                            plugin.getNpcManager().save(npc);
                            open();
                        }, this::open);
                    }
                });

        setButton(12, TextUtil.item(Material.FILLED_MAP, tr("npc.bindings.cutscene.title"),
                trList("npc.bindings.cutscene.lore",
                        "id", bind.getCutsceneId().isEmpty() ? notSet : bind.getCutsceneId())),
                e -> {
                    // Same clear-or-pick pattern, applied to the cutscene id.
                    if (e.isRightClick()) {
                        bind.setCutsceneId("");
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        PickerMenus.pickCutscene(plugin, player, val -> {
                            bind.setCutsceneId(val.trim());
                            plugin.getNpcManager().save(npc);
                            open();
                        }, this::open);
                    }
                });

        setButton(14, TextUtil.item(Material.PAPER, tr("npc.bindings.greeting.title"),
                trList("npc.bindings.greeting.lore",
                        "text", bind.getGreetingMessage().isEmpty()
                                ? none : bind.getGreetingMessage())),
                e -> {
                    if (e.isRightClick()) {
                        bind.setGreetingMessage("");
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        // Unlike the ids, the greeting text is stored exactly as typed, without
                        // trimming. The prompt is pre-filled with the current message.
                        plugin.getDialogInputService().promptText(
                                player,
                                tr("npc.bindings.greeting.dialog-title"),
                                tr("npc.bindings.greeting.dialog-hint"),
                                tr("npc.bindings.greeting.dialog-label"),
                                bind.getGreetingMessage(),
                                val -> {
                                    bind.setGreetingMessage(val);
                                    plugin.getNpcManager().save(npc);
                                    open();
                                },
                                this::open);
                    }
                });

        // The click sound is stored on NpcData itself rather than on the click binding, but it is
        // cleared, saved and redrawn the same way.
        setButton(15, TextUtil.item(Material.NOTE_BLOCK, tr("npc.bindings.sound.title"),
                trList("npc.bindings.sound.lore",
                        "sound", npc.getClickSound().isEmpty() ? none : npc.getClickSound())),
                e -> {
                    if (e.isRightClick()) {
                        npc.setClickSound("");
                        plugin.getNpcManager().save(npc);
                        redraw();
                    } else {
                        PickerMenus.pickSound(plugin, player, npc.getClickSound(), val -> {
                            npc.setClickSound(val.trim());
                            plugin.getNpcManager().save(npc);
                            open();
                        }, this::open);
                    }
                });

        // Commands are edited as one line separated by ";;"
        setButton(16, TextUtil.item(Material.COMMAND_BLOCK,
                tr("npc.bindings.commands.title", "count", bind.getCommands().size()),
                trList("npc.bindings.commands.lore")),
                e -> plugin.getDialogInputService().promptText(
                        player,
                        tr("npc.bindings.commands.dialog-title"),
                        tr("npc.bindings.commands.dialog-hint"),
                        tr("npc.bindings.commands.dialog-label"),
                        String.join(";;", bind.getCommands()),
                        512,
                        val -> {
                            // The text is split on ";;", blank pieces are dropped and the rest are
                            // trimmed. For example, "say hi ;; ;;give x" becomes ["say hi", "give
                            // x"]. There is no right-click clear for this button: submitting empty
                            // text produces an empty list, which removes all commands.
                            List<String> list = new ArrayList<>();
                            for (String part : val.split(";;")) {
                                if (!part.isBlank()) list.add(part.trim());
                            }
                            bind.setCommands(list);
                            plugin.getNpcManager().save(npc);
                            open();
                        },
                        this::open));

        // Goes back to the editor with the same NpcData object, so no reload is needed.
        setButton(31, TextUtil.item(Material.ARROW, tr("npc.back-to-npc")),
                e -> new NpcEditMenu(plugin, player, npc).open());
    }
}
