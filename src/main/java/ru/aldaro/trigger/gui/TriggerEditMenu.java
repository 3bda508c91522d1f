/*
 * Builds a five-row editor in which each button changes one part of a trigger. Nearly every action
 * runs in the same order: change the trigger, save it through the trigger manager, refresh the
 * visualizer if the zone changed, then either redraw() for actions done inside the menu or open()
 * after a dialog or picker has replaced the inventory. Every dialog and picker gets this::open as
 * its cancel callback, so the player always comes back here. Conditions are edited in
 * TriggerConditionsMenu, which receives this same trigger object, and zone shaping in the world
 * goes through the selection manager's editor.
 */
package ru.aldaro.trigger.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.ui.PickerMenus;
import ru.aldaro.util.TextUtil;

/**
 * All-in-one trigger editor: shape, geometry, radius, cooldown, conditions,
 * content bindings, feedback and commands are configured here.
 */
public final class TriggerEditMenu extends BaseMenu {

    /**
     * The object that every button edits, and the one passed to TriggerConditionsMenu, so edits
     * made there are on it when this menu is rebuilt.
     */
    private final TriggerData trigger;

    public TriggerEditMenu(AldaRoPlugin plugin, Player player, TriggerData trigger) {
        super(plugin, player, 5, plugin.getMessages().raw(player, "trigger.edit.title", "id", trigger.getId()));
        this.trigger = trigger;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Name / enabled.
        setButton(10, TextUtil.item(Material.NAME_TAG, tr("trigger.edit.name-title", "name", trigger.getDisplayName()),
                        trList("trigger.edit.name-lore", "status",
                                trigger.isEnabled() ? tr("common.enabled") : tr("common.disabled"))),
                e -> {
                    // Right-click toggles enabled; left-click asks for a new display name, which
                    // is stored as typed, without the trim applied to picked ids.
                    if (e.isRightClick()) {
                        trigger.setEnabled(!trigger.isEnabled());
                        plugin.getTriggerManager().save(trigger);
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player, tr("trigger.dialog.name-title"),
                                tr("trigger.dialog.name-hint"), tr("trigger.dialog.name-label"),
                                trigger.getDisplayName(), val -> {
                                    trigger.setDisplayName(val);
                                    plugin.getTriggerManager().save(trigger);
                                    open();
                                }, this::open);
                    }
                });

        // Shape cycle + redefine shape from current location.
        setButton(11, TextUtil.item(Material.GLASS, tr("trigger.edit.shape-title", "shape", trEnum(trigger.getShape())),
                        trList("trigger.edit.shape-lore", "coords", trigger.formatCoords(trEnum(TriggerShape.FIRST_JOIN)))),
                e -> {
                    // Right-click rebuilds the zone around the player; left-click only changes the
                    // shape and keeps the stored coordinates.
                    if (e.isRightClick()) {
                        // Redefine the zone from the player's current location.
                        Location l = player.getLocation();
                        // A box covers a 5×5 block area centred on the player's block, from foot
                        // level up 3 blocks. Example: a player at block (100, 64, -20) gets (98,
                        // 64, -22) to (102, 67, -18). Other shapes only move their centre to the
                        // exact position and keep the radius.
                        if (trigger.getShape() == TriggerShape.BOX) {
                            trigger.setBox(l.getWorld().getName(),
                                    l.getBlockX() - 2, l.getBlockY(), l.getBlockZ() - 2,
                                    l.getBlockX() + 2, l.getBlockY() + 3, l.getBlockZ() + 2);
                        } else {
                            trigger.setCenter(l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
                        }
                        plugin.getTriggerManager().save(trigger);
                        // The refresh comes after save so an active visualizer draws the new
                        // geometry.
                        plugin.getTriggerVisualizer().refreshIfActive(player, trigger.getId());
                        redraw();
                    } else {
                        trigger.setShape(trigger.getShape().next());
                        plugin.getTriggerManager().save(trigger);
                        plugin.getTriggerVisualizer().refreshIfActive(player, trigger.getId());
                        redraw();
                    }
                });

        // Zone toolkit.
        setButton(12, TextUtil.item(Material.GOLDEN_HOE, tr("trigger.edit.toolkit-title"),
                        trList("trigger.edit.toolkit-lore")),
                e -> {
                    // The inventory is closed before entering the zone editor, which works in the
                    // world; this menu is not reopened here.
                    player.closeInventory();
                    plugin.getTriggerSelectionManager().enterEditor(player, trigger);
                });

        // Radius.
        setButton(13, TextUtil.item(Material.ENDER_PEARL,
                        tr("trigger.edit.radius-title", "radius", trigger.getRadius()),
                        trList("trigger.edit.radius-lore")),
                e -> {
                    if (e.isRightClick()) {
                        // Right-click adds 1 and shift-right-click subtracts 1 in a single step,
                        // without going through the dialog.
                        trigger.setRadius(trigger.getRadius() + (e.isShiftClick() ? -1.0 : 1.0));
                        plugin.getTriggerManager().save(trigger);
                        plugin.getTriggerVisualizer().refreshIfActive(player, trigger.getId());
                        redraw();
                    } else {
                        // The dialog starts at the current radius and accepts values from 0.5 to
                        // 64.
                        plugin.getDialogInputService().promptDouble(player, tr("trigger.dialog.radius-title"),
                                tr("trigger.dialog.radius-hint"), trigger.getRadius(), 0.5, 64.0, val -> {
                                    trigger.setRadius(val);
                                    plugin.getTriggerManager().save(trigger);
                                    plugin.getTriggerVisualizer().refreshIfActive(player, trigger.getId());
                                    open();
                                }, this::open);
                    }
                });

        // Cooldown / once-per-player.
        setButton(14, TextUtil.item(Material.CLOCK, tr("trigger.edit.cooldown-title"),
                        trList("trigger.edit.cooldown-lore",
                                "once", trigger.isOncePerPlayer() ? tr("common.yes") : tr("common.no"),
                                "cooldown", plugin.getMessages().formatDuration(player, trigger.getCooldownSeconds()))),
                e -> {
                    if (e.isRightClick()) {
                        // The cooldown dialog accepts 0 to 60·60·24·30 = 2,592,000 seconds (30
                        // days); the current value is cast to int to fill in the field.
                        plugin.getDialogInputService().promptInt(player, tr("trigger.dialog.cooldown-title"),
                                tr("trigger.dialog.cooldown-hint"), (int) trigger.getCooldownSeconds(),
                                0, 60 * 60 * 24 * 30, val -> {
                                    trigger.setCooldownSeconds(val);
                                    plugin.getTriggerManager().save(trigger);
                                    open();
                                }, this::open);
                    } else {
                        // Left-click toggles once-per-player, and the lore shows yes or no.
                        trigger.setOncePerPlayer(!trigger.isOncePerPlayer());
                        plugin.getTriggerManager().save(trigger);
                        redraw();
                    }
                });

        // Conditions designer.
        int condCount = trigger.getConditions().size()
                + (trigger.getRequiredPermission().isEmpty() ? 0 : 1)
                + (trigger.getRequiredQuestId().isEmpty() ? 0 : 1);
        // The count includes each non-empty separate permission or quest field as one, matching
        // what the conditions menu holds after its banner moves them into the list.
        setButton(15, TextUtil.item(Material.COMPARATOR,
                        tr("trigger.edit.conditions-title", "count", condCount),
                        trList("trigger.edit.conditions-lore")),
                e -> new TriggerConditionsMenu(plugin, player, trigger).open());

        // Visualize / teleport.
        setButton(16, TextUtil.item(Material.BLAZE_POWDER, tr("trigger.edit.visualizer-title"),
                        trList("trigger.edit.visualizer-lore",
                                "status", plugin.getTriggerVisualizer().isActive(player.getUniqueId())
                                        ? tr("common.enabled") : tr("common.disabled"))),
                e -> {
                    // Right-click teleports only when the trigger has a teleport location, and
                    // closes the inventory first; left-click toggles the visualizer.
                    if (e.isRightClick()) {
                        Location tp = trigger.getTeleportLocation();
                        if (tp != null) {
                            player.closeInventory();
                            player.teleport(tp);
                        }
                    } else {
                        // The visualizer's state is tracked per player UUID, which is also what
                        // the lore status above reads.
                        plugin.getTriggerVisualizer().toggle(player, trigger.getId());
                        redraw();
                    }
                });

        // Cutscene trigger.
        setButton(20, TextUtil.item(Material.FILLED_MAP, tr("trigger.edit.cutscene-title"),
                        trList("trigger.edit.picker-lore", "id",
                                trigger.getCutsceneId().isEmpty() ? tr("common.none") : trigger.getCutsceneId())),
                e -> {
                    if (e.isRightClick()) {
                        // Right-click clears the binding to an empty string, which the lore shows
                        // as none; left-click opens the cutscene picker. The dialogue and quest
                        // buttons below use the same scheme.
                        trigger.setCutsceneId("");
                        plugin.getTriggerManager().save(trigger);
                        redraw();
                    } else {
                        PickerMenus.pickCutscene(plugin, player, val -> {
                            trigger.setCutsceneId(val.trim());
                            plugin.getTriggerManager().save(trigger);
                            open();
                        }, this::open);
                    }
                });

        // Dialogue trigger.
        setButton(21, TextUtil.item(Material.WRITABLE_BOOK, tr("trigger.edit.dialogue-title"),
                        trList("trigger.edit.picker-lore", "id",
                                trigger.getDialogueId().isEmpty() ? tr("common.none") : trigger.getDialogueId())),
                e -> {
                    if (e.isRightClick()) {
                        trigger.setDialogueId("");
                        plugin.getTriggerManager().save(trigger);
                        redraw();
                    } else {
                        PickerMenus.pickDialogue(plugin, player, val -> {
                            trigger.setDialogueId(val.trim());
                            plugin.getTriggerManager().save(trigger);
                            open();
                        }, this::open);
                    }
                });

        // Quest trigger.
        setButton(22, TextUtil.item(Material.ENCHANTED_BOOK, tr("trigger.edit.quest-title"),
                        trList("trigger.edit.picker-lore", "id",
                                trigger.getQuestId().isEmpty() ? tr("common.none") : trigger.getQuestId())),
                e -> {
                    if (e.isRightClick()) {
                        trigger.setQuestId("");
                        plugin.getTriggerManager().save(trigger);
                        redraw();
                    } else {
                        PickerMenus.pickQuest(plugin, player, val -> {
                            trigger.setQuestId(val.trim());
                            plugin.getTriggerManager().save(trigger);
                            open();
                        }, this::open);
                    }
                });

        // Feedback (message, title on right-click, sound on shift-right-click).
        setButton(23, TextUtil.item(Material.PAPER, tr("trigger.edit.feedback-title"),
                        trList("trigger.edit.feedback-lore",
                                "message", trigger.getMessage().isEmpty() ? tr("common.none") : trigger.getMessage(),
                                "title", trigger.getTitle().isEmpty() ? tr("common.none") : trigger.getTitle(),
                                "sound", trigger.getSound().isEmpty() ? tr("common.none") : trigger.getSound())),
                e -> {
                    // Shift-right is tested before plain right, because a shift-right click also
                    // passes isRightClick.
                    if (e.isShiftClick() && e.isRightClick()) {
                        // The sound picker receives the current sound so it can start from that
                        // choice.
                        PickerMenus.pickSound(plugin, player, trigger.getSound(), val -> {
                            trigger.setSound(val.trim());
                            plugin.getTriggerManager().save(trigger);
                            open();
                        }, this::open);
                    } else if (e.isRightClick()) {
                        plugin.getDialogInputService().promptText(player, tr("trigger.dialog.title-title"),
                                tr("trigger.dialog.title-hint"), tr("trigger.dialog.title-label"),
                                trigger.getTitle(), val -> {
                                    // Title and message text are stored as typed, without
                                    // trimming.
                                    trigger.setTitle(val);
                                    plugin.getTriggerManager().save(trigger);
                                    open();
                                }, this::open);
                    } else {
                        plugin.getDialogInputService().promptText(player, tr("trigger.dialog.message-title"),
                                tr("trigger.dialog.message-hint"), tr("trigger.dialog.message-label"),
                                trigger.getMessage(), val -> {
                                    trigger.setMessage(val);
                                    plugin.getTriggerManager().save(trigger);
                                    open();
                                }, this::open);
                    }
                });

        // Commands, entered as one ";;"-separated line.
        setButton(24, TextUtil.item(Material.COMMAND_BLOCK,
                        tr("trigger.edit.commands-title", "count", trigger.getCommands().size()),
                        trList("trigger.edit.commands-lore")),
                e -> plugin.getDialogInputService().promptText(player, tr("trigger.dialog.commands-title"),
                        tr("trigger.dialog.commands-hint"), tr("trigger.dialog.commands-label"),
                        String.join(";;", trigger.getCommands()), 512, val -> {
                            // The dialog was filled by joining the commands with ";;", and the
                            // reply is split the same way. Example: "say hi;; ;;give @p x" splits
                            // into three parts, the blank one is dropped and the rest are trimmed,
                            // leaving two commands.
                            List<String> cmds = new ArrayList<>();
                            for (String s : val.split(";;")) if (!s.isBlank()) cmds.add(s.trim());
                            trigger.setCommands(cmds);
                            plugin.getTriggerManager().save(trigger);
                            open();
                        }, this::open));

        // Delete.
        setButton(25, TextUtil.item(Material.TNT, tr("trigger.edit.delete-title"), trList("trigger.edit.delete-lore")),
                e -> {
                    // Only a shift-click deletes; a plain click just sends a hint. The player's
                    // visualizer is stopped before the list opens, because the trigger it showed
                    // is gone.
                    if (e.isShiftClick()) {
                        plugin.getTriggerManager().delete(trigger.getId());
                        plugin.getTriggerVisualizer().stop(player.getUniqueId());
                        new TriggerListMenu(plugin, player).open();
                    } else {
                        plugin.getMessages().send(player, "trigger.edit.delete-confirm-hint");
                    }
                });

        // Back to the trigger list; changes are already saved by each action, so nothing else
        // needs to be written here.
        setButton(40, TextUtil.item(Material.ARROW, tr("trigger.edit.back-list")),
                e -> new TriggerListMenu(plugin, player).open());
    }
}
