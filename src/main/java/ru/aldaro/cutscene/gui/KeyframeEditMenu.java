/*
 * Builds a five-row inventory editor for one camera keyframe of a cutscene, giving each property
 * group a button whose click modes map to different edits. Every edit changes the keyframe object
 * taken from the cutscene's list and saves the whole cutscene through the cutscene manager. After
 * a direct toggle or step the menu redraws; after a text or number dialog, the dialog's confirm
 * and cancel callbacks reopen it. Edits to position or interpolation also refresh the 3D path
 * preview. The menu is opened from KeyframeListMenu and its back button returns to the list page
 * holding this keyframe.
 */
package ru.aldaro.cutscene.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.PreviewMode;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class KeyframeEditMenu extends BaseMenu {

    private final Cutscene cutscene;
    /**
     * Zero-based position of the edited keyframe in the cutscene's list; the player sees it as
     * index + 1.
     */
    private final int index;

    public KeyframeEditMenu(AldaRoPlugin plugin, Player player, Cutscene cutscene, int index) {
        super(plugin, player, 5,
                plugin.getMessages().raw(player, "cutscene.gui.keyframe-edit.title",
                        "index", index + 1, "id", cutscene.getId()));
        this.cutscene = cutscene;
        // Clamps the requested index into the list's range, so 7 with five keyframes becomes 4.
        // With an empty list the inner min gives -1 and the max lifts it to 0, which build never
        // reads because it returns early on an empty list.
        this.index = Math.max(0, Math.min(index, cutscene.getKeyframes().size() - 1));
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        // With no keyframes there is nothing to edit, so only a barrier button is placed, and it
        // sends the player to the first page of the list.
        if (cutscene.getKeyframes().isEmpty()) {
            setButton(22, TextUtil.item(Material.BARRIER, tr("cutscene.gui.keyframe-edit.empty")), event ->
                    new KeyframeListMenu(plugin, player, cutscene, 0).open());
            return;
        }

        // The keyframe is fetched once per build, so every click handler below changes this same
        // object and the save calls persist it as part of the cutscene.
        CameraKeyframe kf = cutscene.getKeyframes().get(index);

        setButton(10, TextUtil.item(Material.COMPASS, tr("cutscene.gui.keyframe-edit.position-title"),
                trList("cutscene.gui.keyframe-edit.position-lore",
                        "location", LocationCodec.formatShort(kf.getLocation(), tr("common.not-set")))),
                event -> {
                    // Right-click closes the inventory and teleports the player to the stored
                    // camera position, doing nothing when none is set; any other click stores the
                    // player's current position.
                    if (event.isRightClick()) {
                        if (kf.getLocation() != null) {
                            player.closeInventory();
                            player.teleport(kf.getLocation());
                        }
                    } else {
                        // A clone is stored so the keyframe does not share the Location object
                        // returned for the player, and the path preview is refreshed because the
                        // camera route changed.
                        kf.setLocation(player.getLocation().clone());
                        plugin.getCutsceneManager().save(cutscene);
                        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(player, cutscene);
                        redraw();
                    }
                });

        setButton(11, TextUtil.item(Material.CLOCK, tr("cutscene.gui.keyframe-edit.duration-title", "duration", kf.getDurationSeconds()),
                tr("cutscene.gui.keyframe-edit.duration-lore")), event -> {
            // Right-click steps the duration by 0.5 seconds, or by -0.5 with shift, never below
            // 0.2; for example 0.5 minus 0.5 gives 0.0, which is raised to 0.2. Any other click
            // opens a number dialog seeded with the current value and the limits 0.1 and 300.0.
            if (event.isRightClick()) {
                double delta = event.isShiftClick() ? -0.5 : 0.5;
                kf.setDurationSeconds(Math.max(0.2, kf.getDurationSeconds() + delta));
                plugin.getCutsceneManager().save(cutscene);
                redraw();
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("cutscene.gui.keyframe-edit.duration-dialog-title"),
                        tr("cutscene.gui.keyframe-edit.duration-dialog-hint"),
                        kf.getDurationSeconds(), 0.1, 300.0,
                        val -> { kf.setDurationSeconds(val); plugin.getCutsceneManager().save(cutscene); open(); },
                        this::open);
            }
        });

        setButton(12, TextUtil.item(Material.RAIL, tr("cutscene.gui.keyframe-edit.interp-title",
                "interp", trEnum(kf.getInterpolation())),
                tr("cutscene.gui.keyframe-edit.interp-lore")), event -> {
            // Cycles to the next interpolation type, then saves and refreshes the path preview in
            // the same order as a position edit.
            kf.setInterpolation(kf.getInterpolation().next());
            plugin.getCutsceneManager().save(cutscene);
            plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(player, cutscene);
            redraw();
        });

        // The lore includes the easing name only when isStopAtPoint is true; otherwise it shows
        // the fly-through text without easing.
        String flowMode = kf.isStopAtPoint()
                ? tr("cutscene.gui.keyframe-edit.mode-stop", "easing", trEnum(kf.getEasing()))
                : tr("cutscene.gui.keyframe-edit.mode-flythrough");
        setButton(13, TextUtil.item(Material.FEATHER, tr("cutscene.gui.keyframe-edit.flow-title"),
                trList("cutscene.gui.keyframe-edit.flow-lore", "mode", flowMode, "pause", kf.getPauseSeconds())),
                event -> {
                    // Shift is tested first, so shift with either mouse button opens the pause
                    // dialog (0 to 60 seconds). A plain right-click cycles the easing and a plain
                    // left-click flips the stop flag. None of these refresh the path preview.
                    if (event.isShiftClick()) {
                        plugin.getDialogInputService().promptDouble(player,
                                tr("cutscene.gui.keyframe-edit.pause-dialog-title", "index", index + 1),
                                tr("cutscene.gui.keyframe-edit.pause-dialog-hint"),
                                kf.getPauseSeconds(), 0, 60,
                                val -> { kf.setPauseSeconds(val); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    } else if (event.isRightClick()) {
                        kf.setEasing(kf.getEasing().next());
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    } else {
                        kf.setStopAtPoint(!kf.isStopAtPoint());
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    }
                });

        setButton(14, TextUtil.item(Material.SPYGLASS, tr("cutscene.gui.keyframe-edit.lookat-title"),
                trList("cutscene.gui.keyframe-edit.lookat-lore",
                        "location", LocationCodec.formatShort(kf.getLookAtLocation(), tr("common.not-set")),
                        "npc", kf.getLookAtNpcId().isEmpty() ? tr("common.none") : kf.getLookAtNpcId())),
                event -> {
                    // Right-click is tested before shift, so shift plus right-click also clears
                    // both look-at targets. The location becomes null and the NPC id becomes the
                    // empty string, which the lore shows as none.
                    if (event.isRightClick()) {
                        kf.setLookAtLocation(null);
                        kf.setLookAtNpcId("");
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    } else if (event.isShiftClick()) {
                        // Shift plus left-click prompts for an NPC id, which is trimmed before it
                        // is stored; a plain left-click stores a copy of the player's eye location
                        // as the look-at point.
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.lookat-npc-dialog-title"),
                                tr("cutscene.gui.keyframe-edit.lookat-npc-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.lookat-npc-dialog-label"),
                                kf.getLookAtNpcId(),
                                val -> { kf.setLookAtNpcId(val.trim()); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    } else {
                        kf.setLookAtLocation(player.getEyeLocation().clone());
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    }
                });

        setButton(15, TextUtil.item(Material.NAME_TAG, tr("cutscene.gui.keyframe-edit.title-sub-title"),
                trList("cutscene.gui.keyframe-edit.title-sub-lore",
                        "title", kf.getTitle().isEmpty() ? tr("common.none") : kf.getTitle(),
                        "subtitle", kf.getSubtitle().isEmpty() ? tr("common.none") : kf.getSubtitle())),
                event -> {
                    // Right-click edits the subtitle and any other click edits the title; unlike
                    // the sound, particle and NPC id, these values are stored untrimmed.
                    if (event.isRightClick()) {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.subtitle-dialog-title", "index", index + 1),
                                tr("cutscene.gui.keyframe-edit.subtitle-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.subtitle-dialog-label"),
                                kf.getSubtitle(),
                                val -> { kf.setSubtitle(val); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.title-dialog-title", "index", index + 1),
                                tr("cutscene.gui.keyframe-edit.title-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.title-dialog-label"),
                                kf.getTitle(),
                                val -> { kf.setTitle(val); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    }
                });

        setButton(16, TextUtil.item(Material.PAPER, tr("cutscene.gui.keyframe-edit.messages-title"),
                trList("cutscene.gui.keyframe-edit.messages-lore",
                        "actionbar", kf.getActionBar().isEmpty() ? tr("common.none") : kf.getActionBar(),
                        "chat", kf.getChatMessage().isEmpty() ? tr("common.none") : kf.getChatMessage())),
                event -> {
                    // Right-click edits the chat message and any other click edits the action bar
                    // text; both dialogs use the same hint and label keys.
                    if (event.isRightClick()) {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.chat-dialog-title"),
                                tr("cutscene.gui.keyframe-edit.messages-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.messages-dialog-label"),
                                kf.getChatMessage(),
                                val -> { kf.setChatMessage(val); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.actionbar-dialog-title"),
                                tr("cutscene.gui.keyframe-edit.messages-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.messages-dialog-label"),
                                kf.getActionBar(),
                                val -> { kf.setActionBar(val); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    }
                });

        setButton(20, TextUtil.item(Material.NOTE_BLOCK, tr("cutscene.gui.keyframe-edit.sound-title"),
                trList("cutscene.gui.keyframe-edit.sound-lore",
                        "sound", kf.getSound().isEmpty() ? tr("common.none") : kf.getSound(),
                        "volume", kf.getSoundVolume(), "pitch", kf.getSoundPitch())),
                event -> {
                    // Right-click clears the sound to the empty string, which the lore renders as
                    // none; other clicks prompt for a sound name that is trimmed before saving.
                    if (event.isRightClick()) {
                        kf.setSound("");
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.sound-dialog-title"),
                                tr("cutscene.gui.keyframe-edit.sound-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.sound-dialog-label"),
                                kf.getSound(),
                                val -> { kf.setSound(val.trim()); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    }
                });

        setButton(21, TextUtil.item(Material.BLAZE_POWDER, tr("cutscene.gui.keyframe-edit.particle-title"),
                trList("cutscene.gui.keyframe-edit.particle-lore",
                        "particle", kf.getParticle().isEmpty() ? tr("common.none") : kf.getParticle())),
                event -> {
                    // Follows the same clear-or-prompt scheme as the sound button, here for the
                    // particle name.
                    if (event.isRightClick()) {
                        kf.setParticle("");
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.keyframe-edit.particle-dialog-title"),
                                tr("cutscene.gui.keyframe-edit.particle-dialog-hint"),
                                tr("cutscene.gui.keyframe-edit.particle-dialog-label"),
                                kf.getParticle(),
                                val -> { kf.setParticle(val.trim()); plugin.getCutsceneManager().save(cutscene); open(); },
                                this::open);
                    }
                });

        // Commands are edited as a single line, separated by ";;"
        setButton(22, TextUtil.item(Material.COMMAND_BLOCK, tr("cutscene.gui.keyframe-edit.commands-title", "count", kf.getCommands().size()),
                trList("cutscene.gui.keyframe-edit.commands-lore")),
                event -> plugin.getDialogInputService().promptText(player,
                        tr("cutscene.gui.keyframe-edit.commands-dialog-title"),
                        tr("cutscene.gui.keyframe-edit.commands-dialog-hint"),
                        tr("cutscene.gui.keyframe-edit.commands-dialog-label"),
                        String.join(";;", kf.getCommands()),
                        512,
                        val -> {
                            // Rebuilds the list from the edited line by splitting on ";;",
                            // dropping blank pieces and trimming the rest. For example, "say hi;;
                            // ;;tp a" becomes the two commands "say hi" and "tp a". The dialog is
                            // seeded with the current commands joined the same way, so an
                            // unchanged line gives back the same list.
                            List<String> cmds = new ArrayList<>();
                            for (String part : val.split(";;")) {
                                if (!part.isBlank()) {
                                    cmds.add(part.trim());
                                }
                            }
                            // The new list replaces the old one entirely, so commands removed from
                            // the line are deleted, and an all-blank line leaves no commands.
                            kf.setCommands(cmds);
                            plugin.getCutsceneManager().save(cutscene);
                            open();
                        },
                        this::open));

        // Actor actions are edited in their own menu, which receives the same cutscene and index.
        setButton(23, TextUtil.item(Material.ARMOR_STAND, tr("cutscene.gui.keyframe-edit.actors-title", "count", kf.getActorActions().size()),
                trList("cutscene.gui.keyframe-edit.actors-lore")),
                event -> new ActorActionEditMenu(plugin, player, cutscene, index).open());

        setButton(24, TextUtil.item(Material.OBSERVER, tr("cutscene.gui.keyframe-edit.test-title"),
                trList("cutscene.gui.keyframe-edit.test-lore")), event -> {
            // Closes the inventory and sets this cutscene and index as the player's editor
            // selection before preview runs. Right-click chooses third-person mode and any other
            // click chooses first-person.
            player.closeInventory();
            plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
            plugin.getCutsceneEditorManager().setSelectedIndex(player, index);
            plugin.getCutsceneEditorManager().preview(player, cutscene,
                    event.isRightClick() ? PreviewMode.THIRD_PERSON : PreviewMode.FIRST_PERSON, true);
        });

        // Returns to the list page that contains this keyframe: the list shows 28 keyframes per
        // page, so index 30 maps to page 1 and index 27 to page 0.
        setButton(40, TextUtil.item(Material.ARROW, tr("cutscene.gui.keyframe-edit.back-to-list")), event ->
                new KeyframeListMenu(plugin, player, cutscene, index / 28).open());
    }
}
