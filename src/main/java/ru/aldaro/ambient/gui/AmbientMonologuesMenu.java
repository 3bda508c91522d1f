/*
 * Builds a paged chest menu for editing one ambient group's monologue lines and its speech
 * settings, saving the group after every change. The menu has six rows, with the lines in the 28
 * inner slots and the controls on the outer frame. Clicks on a line remove it, preview it or open
 * a text dialog to edit it. The top-row buttons change the interval, the speech radius and
 * count-based scaling, and the bottom row holds add, back and page arrows. The page field is kept
 * across rebuilds and is clamped on each build, so deleting lines never leaves the view on an
 * empty page.
 */
package ru.aldaro.ambient.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.manager.AmbientBehaviorController;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

/**
 * Edits the monologue pool of an ambient NPC group.
 * Lines can be added, edited, spoken as a preview and removed.
 */
public final class AmbientMonologuesMenu extends BaseMenu {
    private final AmbientGroup group;
    /**
     * Zero-based page index; the arrow buttons change it and build clamps it against the current
     * line count.
     */
    private int page = 0;

    public AmbientMonologuesMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "ambient.gui.monologues.title", "id", group.getId()));
        this.group = group;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        List<String> lines = group.getMonologues();

        // Columns one to seven of rows one to four in the 9-wide grid, so they never overlap the
        // frame or the control slots.
        int[] innerSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int perPage = innerSlots.length;
        // Math.max keeps at least one page for an empty list; for example 29 lines over 28 slots
        // give ceil(1.04) = 2 pages.
        int totalPages = Math.max(1, (int) Math.ceil((double) lines.size() / perPage));
        // If a delete drops the count from 29 to 28, totalPages falls to 1 and a page of 1 is
        // pulled back to 0.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= lines.size()) break;
            String line = lines.get(idx);
            
            setButton(innerSlots[i], TextUtil.item(Material.PAPER,
                    tr("ambient.gui.monologues.line-title", "index", idx + 1),
                    trList("ambient.gui.monologues.line-lore", "text", line)),
                    e -> {
                        // Shift with right click is tested first because a shift-right click also
                        // passes isRightClick and would otherwise only preview.
                        if (e.isShiftClick() && e.isRightClick()) {
                            // Removes from the list returned by getMonologues, the same list the
                            // add button appends to, then persists the group.
                            lines.remove(idx);
                            plugin.getAmbientNpcManager().save(group);
                            redraw();
                        } else if (e.isRightClick()) {
                            plugin.getAmbientBehaviorController().speakLine(group, line, player);
                        } else {
                            plugin.getDialogInputService().promptText(player,
                                    tr("ambient.gui.monologues.edit-dialog-title", "index", idx + 1),
                                    tr("ambient.gui.monologues.edit-dialog-hint"),
                                    tr("ambient.gui.monologues.edit-dialog-label"),
                                    line, 256,
                                    val -> {
                                        // A blank or whitespace-only edit leaves the line
                                        // unchanged but still reopens the menu.
                                        String clean = val.trim();
                                        if (!clean.isEmpty()) {
                                            lines.set(idx, clean);
                                            plugin.getAmbientNpcManager().save(group);
                                        }
                                        open();
                                    },
                                    this::open);
                        }
                    });
        }

        // Clamped to at least 1 so the cooldown scaling never receives a zero count, even when no
        // NPC of the group is loaded.
        int activeCount = Math.max(1, plugin.getAmbientNpcManager().getLoadedCount(group.getId()));
        // The helper returns ticks, and dividing by 20 turns them into whole seconds for the lore,
        // so 190 ticks shows as 9.
        long scaledSec = AmbientBehaviorController.computeScaledCooldownTicks(
                group.getMonologueIntervalSeconds(), activeCount, group.isScaleMonologuesByCount()) / 20L;

        // Settings/Controls row
        setButton(2, TextUtil.item(Material.CLOCK,
                tr("ambient.gui.monologues.interval-title", "interval", group.getMonologueIntervalSeconds()),
                trList("ambient.gui.monologues.interval-lore", "scaled", scaledSec)),
                e -> plugin.getDialogInputService().promptInt(player,
                        tr("ambient.gui.monologues.interval-dialog-title"),
                        tr("ambient.gui.monologues.interval-dialog-hint"),
                        group.getMonologueIntervalSeconds(), 2, 600,
                        val -> {
                            // The dialog limits the value to 2 to 600 seconds.
                            group.setMonologueIntervalSeconds(val);
                            plugin.getAmbientNpcManager().save(group);
                            open();
                        }, this::open));

        setButton(4, TextUtil.item(Material.NOTE_BLOCK,
                tr("ambient.gui.monologues.radius-title", "radius", group.getSpeechRadius()),
                trList("ambient.gui.monologues.radius-lore")),
                e -> plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.monologues.radius-dialog-title"),
                        tr("ambient.gui.monologues.radius-dialog-hint"),
                        group.getSpeechRadius(), 2.0, 48.0,
                        val -> {
                            // The dialog limits the radius to 2.0 to 48.0 blocks.
                            group.setSpeechRadius(val);
                            plugin.getAmbientNpcManager().save(group);
                            open();
                        }, this::open));

        setButton(6, TextUtil.item(group.isScaleMonologuesByCount() ? Material.LIME_DYE : Material.GRAY_DYE,
                tr("ambient.gui.monologues.antispam-title", "status", group.isScaleMonologuesByCount() ? tr("common.enabled") : tr("common.disabled")),
                trList("ambient.gui.monologues.antispam-lore", "active", plugin.getAmbientNpcManager().getLoadedCount(group.getId()))),
                e -> {
                    // Flips count scaling; redraw then refreshes the dye colour, the status text
                    // and the scaled interval shown on the clock.
                    group.setScaleMonologuesByCount(!group.isScaleMonologuesByCount());
                    plugin.getAmbientNpcManager().save(group);
                    redraw();
                });

        setButton(48, TextUtil.item(Material.EMERALD,
                tr("ambient.gui.monologues.add-title"),
                trList("ambient.gui.monologues.add-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("ambient.gui.monologues.add-dialog-title"),
                        tr("ambient.gui.monologues.add-dialog-hint"),
                        tr("ambient.gui.monologues.add-dialog-label"),
                        "", 256,
                        val -> {
                            String clean = val.trim();
                            if (!clean.isEmpty()) {
                                // New lines are trimmed and appended at the end; empty input adds
                                // nothing, and the text field accepts at most 256 characters.
                                group.getMonologues().add(clean);
                                plugin.getAmbientNpcManager().save(group);
                            }
                            open();
                        }, this::open));

        setButton(50, TextUtil.item(Material.ARROW,
                tr("ambient.gui.common.back-to-group")),
                e -> new AmbientGroupEditMenu(plugin, player, group).open());

        // Each arrow appears only when a page exists in its direction, so on a single page neither
        // arrow is shown.
        if (page > 0) {
            setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> { page--; redraw(); });
        }
        if (page < totalPages - 1) {
            setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> { page++; redraw(); });
        }
    }
}
