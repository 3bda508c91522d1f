/*
 * Edits the NPC actor actions of one camera keyframe. Each action takes two slots: its item in
 * rows 1 or 3 (type, NPC id, argument, removal) and, right below it, its target location and
 * speed. Every change edits the keyframe's live action list and saves the whole cutscene through
 * the cutscene manager, then redraws, or reopens after a dialog. The back button returns to the
 * keyframe editor.
 */
package ru.aldaro.cutscene.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.ActorAction;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.npc.model.NpcPoseMode;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class ActorActionEditMenu extends BaseMenu {

    /** Slots of the action items; each action's target and speed button sits 9 slots lower. */
    private static final int[] ACTION_SLOTS = {10, 11, 12, 13, 14, 15, 16, 28, 29, 30, 31, 32, 33, 34};

    private final Cutscene cutscene;
    private final int index;

    public ActorActionEditMenu(AldaRoPlugin plugin, Player player, Cutscene cutscene, int index) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "cutscene.gui.actor-actions.title",
                "index", index + 1, "id", cutscene.getId()));
        this.cutscene = cutscene;
        this.index = index;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        // The keyframe may have been removed meanwhile; the keyframe editor handles that case.
        if (index >= cutscene.getKeyframes().size()) {
            setButton(22, TextUtil.item(Material.BARRIER, tr("cutscene.gui.keyframe-edit.empty")),
                    e -> new KeyframeEditMenu(plugin, player, cutscene, index).open());
            return;
        }
        List<ActorAction> actions = cutscene.getKeyframes().get(index).getActorActions();

        // Actions beyond the 14th are not shown.
        for (int i = 0; i < ACTION_SLOTS.length && i < actions.size(); i++) {
            int idx = i;
            ActorAction a = actions.get(i);
            setButton(ACTION_SLOTS[i], TextUtil.item(Material.ARMOR_STAND,
                            tr("cutscene.gui.actor-actions.item-title", "index", i + 1, "type", trEnum(a.getActionType())),
                            trList("cutscene.gui.actor-actions.item-lore",
                                    "npc", a.getNpcId().isEmpty() ? tr("common.not-set") : a.getNpcId(),
                                    "argument", a.getArgument().isEmpty() ? tr("common.none") : a.getArgument())),
                    e -> {
                        // Shift-right is tested first because it also passes isRightClick.
                        if (e.isShiftClick() && e.isRightClick()) {
                            actions.remove(idx);
                            save();
                            redraw();
                        } else if (e.isShiftClick()) {
                            plugin.getDialogInputService().promptText(player,
                                    tr("cutscene.gui.actor-actions.npc-dialog-title"),
                                    tr("cutscene.gui.actor-actions.npc-dialog-hint"),
                                    tr("cutscene.gui.actor-actions.npc-dialog-label"),
                                    a.getNpcId(),
                                    val -> { a.setNpcId(val.trim()); save(); open(); },
                                    this::open);
                        } else if (e.isRightClick() && a.getActionType() == ActorAction.ActionType.POSE) {
                            // Steps to the pose after the current one; an unknown name starts at
                            // STANDING.
                            NpcPoseMode pose = NpcPoseMode.STANDING;
                            for (NpcPoseMode m : NpcPoseMode.values()) {
                                if (m.name().equalsIgnoreCase(a.getArgument().trim())) pose = m.next();
                            }
                            a.setArgument(pose.name());
                            save();
                            redraw();
                        } else if (e.isRightClick()) {
                            plugin.getDialogInputService().promptText(player,
                                    tr("cutscene.gui.actor-actions.arg-dialog-title"),
                                    tr("cutscene.gui.actor-actions.arg-dialog-hint"),
                                    tr("cutscene.gui.actor-actions.arg-dialog-label"),
                                    a.getArgument(),
                                    val -> { a.setArgument(val); save(); open(); },
                                    this::open);
                        } else {
                            a.setActionType(a.getActionType().next());
                            save();
                            redraw();
                        }
                    });

            setButton(ACTION_SLOTS[i] + 9, TextUtil.item(Material.COMPASS,
                            tr("cutscene.gui.actor-actions.target-title",
                                    "location", LocationCodec.formatShort(a.getTargetLocation(), tr("common.not-set"))),
                            trList("cutscene.gui.actor-actions.target-lore", "speed", a.getSpeed())),
                    e -> {
                        // Shift-right clears the target, right edits the speed and any other
                        // click moves the target to the player's position.
                        if (e.isShiftClick() && e.isRightClick()) {
                            a.setTargetLocation(null);
                            save();
                            redraw();
                        } else if (e.isRightClick()) {
                            plugin.getDialogInputService().promptDouble(player,
                                    tr("cutscene.gui.actor-actions.speed-dialog-title"),
                                    tr("cutscene.gui.actor-actions.speed-dialog-hint"),
                                    a.getSpeed(), 0.2, 3.0,
                                    val -> { a.setSpeed(val); save(); open(); },
                                    this::open);
                        } else {
                            a.setTargetLocation(player.getLocation().clone());
                            save();
                            redraw();
                        }
                    });
        }

        // A new action asks for the NPC id first; a blank answer adds nothing. It starts as a walk
        // to the player's position.
        setButton(47, TextUtil.item(Material.EMERALD,
                        tr("cutscene.gui.actor-actions.add-title"),
                        trList("cutscene.gui.actor-actions.add-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("cutscene.gui.actor-actions.npc-dialog-title"),
                        tr("cutscene.gui.actor-actions.npc-dialog-hint"),
                        tr("cutscene.gui.actor-actions.npc-dialog-label"),
                        "",
                        npcId -> {
                            if (!npcId.isBlank()) {
                                actions.add(new ActorAction(npcId.trim(), ActorAction.ActionType.WALK,
                                        player.getLocation().clone(), "", 1.0));
                                save();
                            }
                            open();
                        },
                        this::open));

        setButton(49, TextUtil.item(Material.ARROW, tr("cutscene.gui.actor-actions.back-to-keyframe")),
                e -> new KeyframeEditMenu(plugin, player, cutscene, index).open());
    }

    private void save() {
        plugin.getCutsceneManager().save(cutscene);
    }
}
