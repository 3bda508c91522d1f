/*
 * Builds a six-row menu listing a cutscene's focus keyframes sorted by time, one per inner slot,
 * with buttons to add points at the player's eye or aimed at an NPC. Clicks on a point edit its
 * time, transition or target, or remove it. Every change first pushes an undo snapshot of the
 * cutscene through the editor manager, then edits the list from getFocusPoints in place. Finally
 * saveAndRefresh saves the cutscene and refreshes an active 3D path preview, before the caller
 * redraws or reopens.
 */
package ru.aldaro.cutscene.gui;

import java.util.Comparator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EasingType;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

/** Camera focus point track editor: add/edit/remove focus keyframes (look-at targets). */
public final class FocusTrackMenu extends BaseMenu {

    private final Cutscene cutscene;

    public FocusTrackMenu(AldaRoPlugin plugin, Player player, Cutscene cutscene) {
        super(plugin, player, 6,plugin.getMessages().raw(player, "cutscene.gui.focus-track.title", "id", cutscene.getId()));
        this.cutscene = cutscene;
    }

    @Override
    protected void build() {
        fillBorder(Material.PURPLE_STAINED_GLASS_PANE);

        List<FocusKeyframe> fps = cutscene.getFocusPoints();
        // The list is sorted in place on every build, so the displayed numbers and the idx
        // captured for removal follow its current order. After a time edit, the next open sorts it
        // again.
        fps.sort(Comparator.comparingDouble(FocusKeyframe::getTimeSeconds));

        // These are the 28 inner slots of a nine-column grid, columns 1 to 7 of rows 1 to 4;
        // points beyond the 28th are not shown.
        int[] innerSlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        for (int i = 0; i < innerSlots.length && i < fps.size(); i++) {
            // idx is an effectively final copy for the lambda. Removal uses this index captured at
            // build time, so it relies on the list order not changing before the click.
            int idx = i;
            FocusKeyframe fp = fps.get(i);
            // A non-empty NPC id takes precedence in the label. Otherwise the target location is
            // formatted, falling back to the not-set text.
            String targetStr = !fp.getTargetNpcId().isEmpty()
                    ? tr("cutscene.gui.focus-track.target-npc", "npc", fp.getTargetNpcId())
                    : LocationCodec.formatShort(fp.getTargetLocation(),tr("common.not-set"));
            setButton(innerSlots[i], TextUtil.item(
                            Material.ENDER_EYE,
                            tr("cutscene.gui.focus-track.item-title", "index", i + 1, "time", fp.getTimeSeconds()),
                            trList(
                                    "cutscene.gui.focus-track.item-lore",
                                    "transition", fp.getTransitionSeconds(),
                                "easing", trEnum(fp.getEasing()),
                                "target", targetStr
                            )),
                    e -> {
                        // Shift-right is tested before shift, and shift before right, because
                        // isRightClick is also true for shift-right. Shift-right removes the
                        // point, shift-left edits the target, right edits the transition (0 to 30)
                        // and left edits the time (0 to 600).
                        if (e.isShiftClick() && e.isRightClick()) {
                            plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
                            fps.remove(idx);
                            saveAndRefresh();
                            redraw();
                        } else if (e.isShiftClick()) {
                            plugin.getDialogInputService().promptText(player,
                                    tr("cutscene.gui.focus-track.target-dialog-title"),
                                    tr("cutscene.gui.focus-track.target-dialog-hint"),
                                    tr("cutscene.gui.focus-track.target-dialog-label"),
                                    fp.getTargetNpcId(),
                                    val -> {
                                        plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
                                        // A blank answer clears the NPC target and aims at the
                                        // player's current eye location instead. Otherwise the
                                        // trimmed NPC id is stored and the old location is left
                                        // untouched.
                                        if (val.isBlank()) {
                                            fp.setTargetNpcId("");
                                            fp.setTargetLocation(player.getEyeLocation().clone());
                                        } else {
                                            fp.setTargetNpcId(val.trim());
                                        }
                                        saveAndRefresh();
                                        open();
                                    }, this::open);
                        } else if (e.isRightClick()) {
                            plugin.getDialogInputService().promptDouble(player,
                                    tr("cutscene.gui.focus-track.transition-dialog-title"),
                                    tr("cutscene.gui.focus-track.transition-dialog-hint"),
                                    fp.getTransitionSeconds(), 0, 30, val -> {
                                        plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
                                        fp.setTransitionSeconds(val);
                                        saveAndRefresh();
                                        open();
                                    }, this::open);
                        } else {
                            plugin.getDialogInputService().promptDouble(player,
                                    tr("cutscene.gui.focus-track.time-dialog-title"),
                                    tr("cutscene.gui.focus-track.time-dialog-hint"),
                                    fp.getTimeSeconds(), 0, 600, val -> {
                                        plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
                                        fp.setTimeSeconds(val);
                                        saveAndRefresh();
                                        open();
                                    }, this::open);
                        }
                    });
        }

        setButton(47, TextUtil.item(Material.EMERALD,
                        tr("cutscene.gui.focus-track.add-point-title"),
                        tr("cutscene.gui.focus-track.add-point-lore")),
                e -> {
                    // The list is sorted at build, so getLast is the latest point; the new point
                    // goes 2.5 seconds after it, or at 0 when the list is empty. For example, a
                    // last point at 4.0 gives 6.5. It uses a 1.5 transition, EASE_IN_OUT and the
                    // player's eye location.
                    double nextTime = fps.isEmpty() ? 0 : fps.getLast().getTimeSeconds() + 2.5;
                    plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
                    fps.add(new FocusKeyframe(nextTime, 1.5, EasingType.EASE_IN_OUT,
                            player.getEyeLocation().clone(), "", ""));
                    saveAndRefresh();
                    redraw();
                });

        setButton(51, TextUtil.item(Material.PLAYER_HEAD,
                        tr("cutscene.gui.focus-track.add-npc-title"),
                        tr("cutscene.gui.focus-track.add-npc-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("cutscene.gui.focus-track.npc-dialog-title"),
                        tr("cutscene.gui.focus-track.npc-dialog-hint"),
                        tr("cutscene.gui.focus-track.npc-dialog-label"),
                        "",
                        npcId -> {
                            // A blank NPC id cancels the add and only reopens the menu. Otherwise
                            // the timing rule is the same as for slot 47, with the trimmed id
                            // stored alongside the eye location.
                            if (npcId.isBlank()) {
                                open();
                                return;
                            }
                            double nextTime = fps.isEmpty() ? 0 : fps.getLast().getTimeSeconds() + 2.5;
                            plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
                            fps.add(new FocusKeyframe(nextTime, 1.5, EasingType.EASE_IN_OUT,
                                    player.getEyeLocation().clone(), npcId.trim(), ""));
                            saveAndRefresh();
                            open();
                        },
                        this::open));

        // The back button builds a new settings menu for the same cutscene instance, so its labels
        // reflect the focus edits made here.
        setButton(49, TextUtil.item(Material.ARROW,
                        tr("cutscene.gui.focus-track.back-to-cutscene")),
                e -> new CutsceneSettingsMenu(plugin, player, cutscene).open());
    }

    /**
     * Saves first, then refreshes the 3D path only if that player's preview is active, so the
     * preview matches the saved track. It does not redraw; every caller follows it with redraw()
     * or open().
     */
    private void saveAndRefresh() {
        plugin.getCutsceneManager().save(cutscene);
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(player, cutscene);
    }
}
