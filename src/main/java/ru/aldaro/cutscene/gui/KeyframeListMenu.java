/*
 * Shows a cutscene's keyframes as a paged six-row grid of 28 entries. Each entry can be deleted,
 * teleported to, or opened in KeyframeEditMenu, and further buttons add a point through the editor
 * manager and turn pages. The page field is mutable state kept across redraws, and build clamps it
 * again on every pass so it stays valid after the list shrinks.
 */
package ru.aldaro.cutscene.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class KeyframeListMenu extends BaseMenu {

    private final Cutscene cutscene;
    /**
     * Current zero-based page; the constructor clamps it only from below, and build applies the
     * upper bound.
     */
    private int page;

    public KeyframeListMenu(AldaRoPlugin plugin, Player player, Cutscene cutscene, int page) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "cutscene.gui.keyframe-list.title",
                "id", cutscene.getId()));
        this.cutscene = cutscene;
        this.page = Math.max(0, page);
    }

    @Override
    protected void build() {
        fillBorder(Material.GRAY_STAINED_GLASS_PANE);
        List<CameraKeyframe> frames = cutscene.getKeyframes();
        // Slots inside the border of the six-row inventory
        int[] innerSlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        int perPage = innerSlots.length;
        // The page count is at least 1 even for an empty list. For example, 29 keyframes give
        // ceil(29/28) = 2 pages; deleting one leaves 1 page, so a page value of 1 is pulled back
        // to 0 on the next line.
        int totalPages = Math.max(1, (int) Math.ceil(frames.size() / (double) perPage));
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            // Stops at the end of the list, so trailing slots on the last page stay empty.
            if (idx >= frames.size()) break;
            CameraKeyframe kf = frames.get(idx);
            setButton(innerSlots[i], TextUtil.item(Material.ENDER_PEARL,
                    tr("cutscene.gui.keyframe-list.item-title", "index", idx + 1),
                    trList("cutscene.gui.keyframe-list.item-lore",
                            "location", LocationCodec.formatShort(kf.getLocation(), tr("common.not-set")),
                            "duration", kf.getDurationSeconds(),
                            "interp", trEnum(kf.getInterpolation()),
                            "easing", trEnum(kf.getEasing()),
                            "actors", kf.getActorActions().size())),
                    event -> {
                        // Shift plus right-click is tested first, so it deletes rather than
                        // teleports. The removal goes to the list returned by getKeyframes, and
                        // the path preview is refreshed. A plain right-click teleports to the
                        // point if it has a location; any other click selects the point in the
                        // editor and opens it for editing.
                        if (event.isShiftClick() && event.isRightClick()) {
                            frames.remove(idx);
                            plugin.getCutsceneManager().save(cutscene);
                            plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(player, cutscene);
                            redraw();
                        } else if (event.isRightClick()) {
                            if (kf.getLocation() != null) {
                                player.closeInventory();
                                player.teleport(kf.getLocation());
                            }
                        } else {
                            plugin.getCutsceneEditorManager().setSelectedIndex(player, idx);
                            new KeyframeEditMenu(plugin, player, cutscene, idx).open();
                        }
                    });
        }

        setButton(48, TextUtil.item(Material.EMERALD, tr("cutscene.gui.settings.add-point-title")), event -> {
            plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
            // addPoint takes no cutscene argument, so this cutscene is made the editor selection
            // first, and the menu then redraws to show the new entry.
            plugin.getCutsceneEditorManager().addPoint(player, 3.0, false);
            redraw();
        });

        // Each arrow appears only when a page exists in that direction. A click moves the page
        // field and redraws, and build then clamps the value again.
        if (page > 0) {
            setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), event -> {
                page--;
                redraw();
            });
        }
        if (page < totalPages - 1) {
            setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), event -> {
                page++;
                redraw();
            });
        }
        setButton(49, TextUtil.item(Material.BARRIER, tr("cutscene.gui.keyframe-list.back-to-settings")), event ->
                new CutsceneSettingsMenu(plugin, player, cutscene).open());
    }
}
