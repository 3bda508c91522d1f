/*
 * Builds a five-row settings menu that edits one cutscene in place and hosts the editor tools for
 * it. Each button's icon and text are computed from the cutscene and per-player editor state at
 * build time. Its click handler then changes the cutscene, saves it through the cutscene manager,
 * and either redraws this menu or reopens it from a dialog callback. Tool buttons usually call
 * selectCutscene first, so the per-player editor manager, preview renderer and recorder act on
 * this cutscene. Navigation buttons construct a fresh menu (keyframe list, shapes, focus track,
 * list) instead of returning to an earlier one.
 */
package ru.aldaro.cutscene.gui;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.manager.CutsceneRecorder;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.EndLocationMode;
import ru.aldaro.cutscene.model.PreviewMode;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

/** Settings editor for one cutscene: all core options plus editor utilities. */
public final class CutsceneSettingsMenu extends BaseMenu {

    /**
     * Holds the instance passed to the constructor; every handler mutates it directly and then
     * passes it to save, so edits are made on this object and not on a copy.
     */
    private final Cutscene cutscene;

    /**
     * The title is resolved once, for this player, with the cutscene id substituted; the 5 is
     * passed to BaseMenu together with that title.
     */
    public CutsceneSettingsMenu(AldaRoPlugin plugin, Player player, Cutscene cutscene) {
        super(plugin, player, 5,plugin.getMessages().raw(player, "cutscene.gui.settings.title", "id", cutscene.getId()));
        this.cutscene = cutscene;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // These three flags are read once per build, so the tool, 3D-path and drone labels show
        // the state at build time until the next redraw or open.
        boolean toolsActive = plugin.getCutsceneEditorManager().isToolsActive(player.getUniqueId());
        boolean path3d = plugin.getCutscenePreviewRenderer().is3DPathActive(player.getUniqueId());
        boolean droneActive = plugin.getCutscenePreviewRenderer().isDroneActive(player.getUniqueId());

        // Display name
        setButton(10, TextUtil.item(Material.NAME_TAG,
                        tr("cutscene.gui.settings.name-title", "name", cutscene.getDisplayName()),
                trList("cutscene.gui.settings.name-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("cutscene.gui.settings.name-dialog-title"),
                        tr("cutscene.gui.settings.name-dialog-hint"),
                        tr("cutscene.gui.settings.name-dialog-label"),
                        cutscene.getDisplayName(),
                        val -> {
                            // Each dialog callback in this menu rebuilds with open() rather than
                            // redraw(), and the cancel callback this::open also brings the player
                            // back; cancelling leaves the name unchanged and skips the save.
                            cutscene.setDisplayName(val);
                            plugin.getCutsceneManager().save(cutscene);
                            open();
                        },
                        this::open));

        // Allow skip toggle
        setButton(11, TextUtil.item(cutscene.isAllowSkip() ? Material.LIME_DYE : Material.GRAY_DYE,
                        tr("cutscene.gui.settings.allow-skip-title", "state",cutscene.isAllowSkip() ? tr("common.yes") : tr("common.no")),
                        tr("cutscene.gui.settings.click-toggle")),
                e -> {
                    // The flag is flipped and saved, then redraw() runs build again so the dye
                    // colour and yes/no label match the new value.
                    cutscene.setAllowSkip(!cutscene.isAllowSkip());
                    plugin.getCutsceneManager().save(cutscene);
                    redraw();
                });

        // Hide other players toggle
        setButton(12, TextUtil.item(cutscene.isHideOtherPlayers() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                        tr("cutscene.gui.settings.hide-players-title", "state",cutscene.isHideOtherPlayers() ? tr("common.yes") : tr("common.no")),
                        tr("cutscene.gui.settings.click-toggle")),
                e -> {
                    cutscene.setHideOtherPlayers(!cutscene.isHideOtherPlayers());
                    plugin.getCutsceneManager().save(cutscene);
                    redraw();
                });

        // Fade modes cycle on click
        setButton(13, TextUtil.item(Material.INK_SAC,
                        tr("cutscene.gui.settings.fade-title"),
                        trList(
                                "cutscene.gui.settings.fade-lore",
                                "fade_in", trEnum(cutscene.getFadeInMode()),
                                "fade_out", trEnum(cutscene.getFadeOutMode())
                        )),
                e -> {
                    // Right click advances the fade-out mode; every other click advances fade-in.
                    // The two modes are stored and stepped independently through next().
                    if (e.isRightClick()) cutscene.setFadeOutMode(cutscene.getFadeOutMode().next());
                    else cutscene.setFadeInMode(cutscene.getFadeInMode().next());
                    plugin.getCutsceneManager().save(cutscene);
                    redraw();
                });

        // Time and weather
        String timeLabel = cutscene.getLocalTime() < 0L
                ? tr("cutscene.gui.settings.time-server")
                : tr("cutscene.gui.settings.time-ticks", "ticks", cutscene.getLocalTime());
        // A negative local time is shown with the server-time label; otherwise the raw tick count
        // is shown. The left-click prompt accepts -1 to 24000, so entering -1 switches back to
        // server time.
        setButton(14, TextUtil.item(Material.CLOCK,
                        tr("cutscene.gui.settings.time-weather-title"),
                        trList("cutscene.gui.settings.time-weather-lore", "time", timeLabel, "weather",
                                weatherLabel(cutscene.getLocalWeather()))),
                e -> {
                    if (e.isRightClick()) {
                        // Cycles SERVER to CLEAR to DOWNFALL and back to SERVER. The match is
                        // case-sensitive: any other stored value, such as lowercase "clear", falls
                        // to default and becomes SERVER. weatherLabel, by contrast, uppercases the
                        // value before matching.
                        String next = switch (cutscene.getLocalWeather()) {
                            case "SERVER" -> "CLEAR";
                            case "CLEAR" -> "DOWNFALL";
                            default -> "SERVER";
                        };
                        cutscene.setLocalWeather(next);
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    } else {
                        // The long local time is narrowed with an int cast to prefill the prompt,
                        // for example 6000 is shown as 6000. The prompt takes the bounds -1 and
                        // 24000, and the value is saved only in the accept callback.
                        plugin.getDialogInputService().promptInt(player,
                                tr("cutscene.gui.settings.time-dialog-title"),
                                tr("cutscene.gui.settings.time-dialog-hint"),
                                (int) cutscene.getLocalTime(), -1, 24000, val -> {
                                    cutscene.setLocalTime(val);
                                    plugin.getCutsceneManager().save(cutscene);
                                    open();
                                }, this::open);
                    }
                });

        // Boss bar
        setButton(15, TextUtil.item(Material.DRAGON_BREATH,
                        tr("cutscene.gui.settings.bossbar-title"),
                        trList("cutscene.gui.settings.bossbar-lore", "text",cutscene.getBossBarTitle().isEmpty()
                                ? tr("common.disabled")
                                : cutscene.getBossBarTitle())),
                e -> {
                    // Right click clears the title to an empty string, which the lore shows as
                    // disabled. Left click opens a text prompt prefilled with the current title.
                    if (e.isRightClick()) {
                        cutscene.setBossBarTitle("");
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                    } else {
                        plugin.getDialogInputService().promptText(player,
                                tr("cutscene.gui.settings.bossbar-dialog-title"),
                                tr("cutscene.gui.settings.bossbar-dialog-hint"),
                                tr("cutscene.gui.settings.bossbar-dialog-label"),
                                cutscene.getBossBarTitle(),
                                val -> {
                                    cutscene.setBossBarTitle(val);
                                    plugin.getCutsceneManager().save(cutscene);
                                    open();
                                }, this::open);
                    }
                });

        // Keyframe list
        setButton(16, TextUtil.item(Material.ENDER_CHEST,
                        tr("cutscene.gui.settings.keyframes-title", "count", cutscene.getKeyframes().size()),
                        trList(
                                "cutscene.gui.settings.keyframes-lore",
                                "duration", String.format(Locale.US, "%.1f", cutscene.getTotalDurationSeconds())
                        )),
                e -> new KeyframeListMenu(plugin, player, cutscene, 0).open());

        // Editor utilities
        setButton(20, TextUtil.item(toolsActive ? Material.GOLDEN_AXE : Material.IRON_AXE,
                        tr("cutscene.gui.settings.tools-title", "state",toolsActive ? tr("cutscene.gui.settings.state-on") : tr("cutscene.gui.settings.state-off")),
                        trList(
                                "cutscene.gui.settings.tools-lore",
                                "action", toolsActive ? tr("cutscene.gui.settings.tools-action-disable") : tr("cutscene.gui.settings.tools-action-enable")
                        )),
                e -> {
                    // The cutscene is selected before the tools are toggled, so the editor
                    // manager's per-player selection already points at this cutscene when the
                    // tools switch.
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    player.closeInventory();
                    plugin.getCutsceneEditorManager().toggleTools(player);
                });

        setButton(21, TextUtil.item(Material.EMERALD,
                        tr("cutscene.gui.settings.add-point-title"),
                        tr("cutscene.gui.settings.add-point-lore")),
                e -> {
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    // Adds a point through the editor manager with the literal arguments 3.0 and
                    // false for this cutscene. It then redraws, so every label built from cutscene
                    // state is computed again.
                    plugin.getCutsceneEditorManager().addPoint(player, 3.0, false);
                    redraw();
                });

        setButton(22, TextUtil.item(Material.SPYGLASS,
                        tr("cutscene.gui.settings.preview-fp-title"),
                        tr("cutscene.gui.settings.preview-fp-lore")),
                e -> {
                    // Both preview buttons close the inventory, select this cutscene and call
                    // preview; they differ only in PreviewMode. The drone button's lore shows the
                    // droneActive state read at build time.
                    player.closeInventory();
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    plugin.getCutsceneEditorManager().preview(player, cutscene, PreviewMode.FIRST_PERSON, false);
                });

        setButton(23, TextUtil.item(Material.OBSERVER,
                        tr("cutscene.gui.settings.preview-drone-title"),
                        trList("cutscene.gui.settings.preview-drone-lore", "status",droneActive ? tr("cutscene.gui.settings.drone-flying") : tr("cutscene.gui.settings.drone-stopped"))),
                e -> {
                    player.closeInventory();
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    plugin.getCutsceneEditorManager().preview(player, cutscene, PreviewMode.THIRD_PERSON, false);
                });

        setButton(24, TextUtil.item(Material.BLAZE_POWDER,
                        tr("cutscene.gui.settings.path-3d-title", "state",path3d ? tr("cutscene.gui.settings.state-on") : tr("cutscene.gui.settings.state-off")),
                        tr("cutscene.gui.settings.path-3d-lore")),
                e -> {
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    // After toggling, redraw() reads is3DPathActive again so the on/off label
                    // follows the new state.
                    plugin.getCutscenePreviewRenderer().toggle3DPath(player, cutscene);
                    redraw();
                });

        // Recording state, record mode and step are per-player values looked up by UUID in the
        // recorder and editor manager; they are not stored on the cutscene.
        boolean recording = plugin.getCutsceneRecorder().isRecording(player.getUniqueId());
        CutsceneRecorder.RecordMode recMode = plugin.getCutsceneEditorManager().getRecordMode(player.getUniqueId());
        double recStep = plugin.getCutsceneEditorManager().getRecordIntervalSec(player.getUniqueId());
        setButton(28, TextUtil.item(Material.REDSTONE_BLOCK,
                        tr("cutscene.gui.settings.record-title", "state",recording ? tr("cutscene.gui.settings.record-running") : tr("cutscene.gui.settings.record-stopped")),
                        trList(
                                "cutscene.gui.settings.record-lore",
                                "mode", trEnum(recMode),
                                "step", recStep
                        )),
                e -> {
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    // Shift-right must be tested before plain right, because isRightClick is also
                    // true for a shift-right click. Without that order, shift-right would cycle
                    // the mode instead.
                    if (e.isShiftClick() && e.isRightClick()) {
                        // The step is bucketed into 0.25, 0.5 and 1.0. For example 0.25 becomes
                        // 0.5 (below 0.4), 0.5 becomes 1.0 (below 0.8), and 1.0 becomes 0.25.
                        // Other values snap the same way: 0.3 gives 0.5 and 2.0 gives 0.25.
                        double next = recStep < 0.4 ? 0.5 : recStep < 0.8 ? 1.0 : 0.25;
                        plugin.getCutsceneEditorManager().setRecordIntervalSec(player.getUniqueId(), next);
                        redraw();
                    } else if (e.isRightClick()) {
                        plugin.getCutsceneEditorManager().cycleRecordMode(player);
                        redraw();
                    } else {
                        player.closeInventory();
                        // The mode and interval are read from the editor manager again at click
                        // time, instead of using the recMode and recStep captured during build.
                        plugin.getCutsceneRecorder().toggle(player, cutscene, plugin.getCutsceneEditorManager().getRecordMode(player.getUniqueId()), plugin.getCutsceneEditorManager().getRecordIntervalSec(player.getUniqueId()));
                    }
                });

        setButton(29, TextUtil.item(Material.COMPASS,
                        tr("cutscene.gui.settings.shapes-title"),
                        tr("cutscene.gui.settings.shapes-lore")),
                e -> {
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    // The cutscene is selected before the shape generator opens, so tools used
                    // from that menu target this cutscene.
                    new ShapeGeneratorMenu(plugin, player, cutscene).open();
                });

        setButton(30, TextUtil.item(Material.ENDER_EYE,
                        tr("cutscene.gui.settings.focus-title", "count", cutscene.getFocusPoints().size()),
                        tr("cutscene.gui.settings.focus-lore")),
                e -> {
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    // The cutscene is selected before the focus track editor opens, the same way
                    // the shape generator button does it.
                    new FocusTrackMenu(plugin, player, cutscene).open();
                });

        setButton(31, TextUtil.item(Material.ENDER_PEARL,
                        tr("cutscene.gui.settings.teleport-title"),
                        trList("cutscene.gui.settings.teleport-lore")),
                e -> {
                    player.closeInventory();
                    // Whether the click was a right click is passed through as a boolean;
                    // teleportEndpoint decides which endpoint that selects.
                    plugin.getCutsceneEditorManager().teleportEndpoint(player, cutscene, e.isRightClick());
                });

        setButton(32, TextUtil.item(Material.RECOVERY_COMPASS,
                        tr("cutscene.gui.settings.undo-redo-title"),
                        trList(
                                "cutscene.gui.settings.undo-redo-lore",
                                "undo_state", plugin.getCutsceneEditorManager().canUndo(player.getUniqueId()) ? tr("cutscene.gui.settings.state-available") : tr("cutscene.gui.settings.state-empty"),
                                "redo_state", plugin.getCutsceneEditorManager().canRedo(player.getUniqueId()) ? tr("cutscene.gui.settings.state-available") : tr("cutscene.gui.settings.state-empty")
                        )),
                e -> {
                    plugin.getCutsceneEditorManager().selectCutscene(player, cutscene);
                    // Right click redoes and any other click undoes, both for the cutscene just
                    // selected. The redraw recomputes the available/empty labels from canUndo and
                    // canRedo.
                    if (e.isRightClick()) plugin.getCutsceneEditorManager().redo(player);
                    else plugin.getCutsceneEditorManager().undo(player);
                    redraw();
                });

        setButton(33, TextUtil.item(Material.PAPER,
                        tr("cutscene.gui.settings.clone-title"),
                        tr("cutscene.gui.settings.clone-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("cutscene.gui.settings.clone-dialog-title"),
                        tr("cutscene.gui.settings.clone-dialog-hint"),
                        tr("cutscene.gui.settings.clone-dialog-label"),
                        cutscene.getId() + "_copy",
                        newId -> {
                            // The trimmed id must pass isValidId and must not already exist.
                            // Otherwise an invalid-id message is sent and this menu reopens with
                            // nothing copied. The prompt is prefilled with the current id plus
                            // "_copy".
                            String clean = newId.trim();
                            if (!TextUtil.isValidId(clean) || plugin.getCutsceneManager().exists(clean)) {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                                return;
                            }
                            // The copy is saved and its own settings menu opens, so any further
                            // edits go to the copy and not to the original.
                            Cutscene copy = cutscene.copyAs(clean);
                            plugin.getCutsceneManager().save(copy);
                            new CutsceneSettingsMenu(plugin, player, copy).open();
                        },
                        this::open));

        setButton(34, TextUtil.item(Material.TNT,
                        tr("cutscene.gui.settings.delete-title"),
                        tr("cutscene.gui.settings.delete-lore")),
                e -> {
                    // Deleting requires a shift click; a plain click only sends the confirmation
                    // hint. This makes the deletion a two-step action.
                    if (!e.isShiftClick()) {
                        plugin.getMessages().send(player, "cutscene.gui.settings.delete-confirm-hint");
                        return;
                    }
                    // The id used in the deleted message comes from the in-memory object, which is
                    // still readable after the manager has deleted it. Control then moves to the
                    // list menu, because this menu's cutscene no longer exists.
                    plugin.getCutsceneManager().delete(cutscene.getId());
                    plugin.getMessages().send(player, "cutscene.deleted", Map.of("id", cutscene.getId()));
                    new CutsceneListMenu(plugin, player).open();
                });

        setButton(40, TextUtil.item(Material.ARROW,
                        tr("cutscene.gui.settings.back-to-list")),
                e -> new CutsceneListMenu(plugin, player).open());

        setButton(42, TextUtil.item(Material.LODESTONE,
                        tr("cutscene.gui.settings.end-loc-title", "mode",trEnum(cutscene.getEndLocationMode())),
                        trList(
                                "cutscene.gui.settings.end-loc-lore",
                                "location", LocationCodec.formatShort(cutscene.getEndLocation(), tr("common.not-set"))
                        )),
                e -> {
                    // Shift-right teleports to the end location only when one is set, closing the
                    // inventory first. When none is set it does nothing, and the return stops it
                    // from falling through to the plain right-click branch.
                    if (e.isShiftClick() && e.isRightClick()) {
                        if (cutscene.getEndLocation() != null) {
                            player.closeInventory();
                            player.teleport(cutscene.getEndLocation());
                        }
                        return;
                    }
                    if (e.isRightClick()) {
                        // Right click stores a clone of the player's current location and forces
                        // the mode to CUSTOM_LOCATION, so the stored point takes effect at once.
                        cutscene.setEndLocation(player.getLocation().clone());
                        cutscene.setEndLocationMode(EndLocationMode.CUSTOM_LOCATION);
                        plugin.getCutsceneManager().save(cutscene);
                        redraw();
                        return;
                    }
                    // Any other click steps the mode with next() and leaves the stored location as
                    // it is.
                    cutscene.setEndLocationMode(cutscene.getEndLocationMode().next());
                    plugin.getCutsceneManager().save(cutscene);
                    redraw();
                });
    }

    /**
     * The value is uppercased with Locale.ROOT, so matching does not depend on the server's
     * default locale. Unknown values get the server-weather label, just as the cycle treats them
     * as SERVER.
     */
    private String weatherLabel(String raw) {
        return switch (raw.toUpperCase(Locale.ROOT)) {
            case "CLEAR" -> tr("cutscene.gui.settings.weather-clear");
            case "DOWNFALL" -> tr("cutscene.gui.settings.weather-downfall");
            default -> tr("cutscene.gui.settings.weather-server");
        };
    }
}
