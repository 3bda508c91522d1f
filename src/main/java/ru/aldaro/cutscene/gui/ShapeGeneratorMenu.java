/*
 * Collects settings for a generated camera path in this menu's own fields, then turns them into
 * keyframes with CutsceneShapeGenerator around the player's current position when the generate
 * button is clicked. Right-clicks step a setting by a fixed amount within its range, and other
 * clicks open a dialog. Dialog callbacks assign the field and reopen this same instance, so
 * settings persist while the menu is in use. Generating first pushes an undo snapshot, then
 * replaces or appends the cutscene's keyframes, saves, refreshes the path preview and opens
 * CutsceneSettingsMenu.
 */
package ru.aldaro.cutscene.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.math.CutsceneShapeGenerator;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.InterpolationType;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class ShapeGeneratorMenu extends BaseMenu {

    private final Cutscene cutscene;
    /**
     * These settings belong only to this instance and start from these defaults whenever a new
     * menu is created.
     */
    private CutsceneShapeGenerator.ShapeType shape = CutsceneShapeGenerator.ShapeType.CIRCLE;
    private double radius = 12.0;
    private double heightDelta = 4.0;
    private int pointCount = 8;
    private double durationSeconds = 12.0;
    private InterpolationType interpolation = InterpolationType.CATMULL_ROM;
    private boolean focusCenter = true;
    private boolean replaceExisting = true;

    public ShapeGeneratorMenu(AldaRoPlugin plugin, Player player, Cutscene cutscene) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "cutscene.gui.shape-gen.title", "id", cutscene.getId()));
        this.cutscene = cutscene;
    }

    @Override
    protected void build() {
        fillBorder(Material.CYAN_STAINED_GLASS_PANE);

        setButton(10, TextUtil.item(Material.COMPASS, tr("cutscene.gui.shape-gen.shape-title", "shape", trEnum(shape)),
                tr("cutscene.gui.shape-gen.shape-lore")), event -> {
            shape = shape.next();
            redraw();
        });

        setButton(11, TextUtil.item(Material.LEAD, tr("cutscene.gui.shape-gen.radius-title", "radius", radius),
                tr("cutscene.gui.shape-gen.radius-lore")), event -> {
            if (event.isRightClick()) {
                // Right-click adds 2 and shift plus right-click subtracts 2, clamped to 2..80, so
                // 80 plus 2 stays 80. The dialog receives the same range.
                radius = Math.max(2.0, Math.min(80.0, radius + (event.isShiftClick() ? -2.0 : 2.0)));
                redraw();
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("cutscene.gui.shape-gen.radius-dialog-title"),
                        tr("cutscene.gui.shape-gen.radius-dialog-hint"),
                        radius, 2.0, 80.0, val -> { radius = val; open(); }, this::open);
            }
        });

        setButton(12, TextUtil.item(Material.FEATHER, tr("cutscene.gui.shape-gen.height-title", "height", heightDelta),
                tr("cutscene.gui.shape-gen.height-lore")), event -> {
            if (event.isRightClick()) {
                // Uses the same stepping for the height change, clamped to -40..40, so negative
                // values are allowed.
                heightDelta = Math.max(-40.0, Math.min(40.0, heightDelta + (event.isShiftClick() ? -2.0 : 2.0)));
                redraw();
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("cutscene.gui.shape-gen.height-dialog-title"),
                        tr("cutscene.gui.shape-gen.height-dialog-hint"),
                        heightDelta, -40.0, 40.0, val -> { heightDelta = val; open(); }, this::open);
            }
        });

        setButton(13, TextUtil.item(Material.REPEATER, tr("cutscene.gui.shape-gen.points-title", "count", pointCount),
                tr("cutscene.gui.shape-gen.points-lore")), event -> {
            if (event.isRightClick()) {
                // Point count steps by 1 within 3..32, the same range the integer dialog receives.
                pointCount = Math.max(3, Math.min(32, pointCount + (event.isShiftClick() ? -1 : 1)));
                redraw();
            } else {
                plugin.getDialogInputService().promptInt(player,
                        tr("cutscene.gui.shape-gen.points-dialog-title"),
                        tr("cutscene.gui.shape-gen.points-dialog-hint"),
                        pointCount, 3, 32, val -> { pointCount = val; open(); }, this::open);
            }
        });

        setButton(14, TextUtil.item(Material.CLOCK, tr("cutscene.gui.shape-gen.duration-title", "duration", durationSeconds),
                tr("cutscene.gui.shape-gen.duration-lore")), event -> {
            if (event.isRightClick()) {
                // Duration steps by 2 seconds within 2..180, matching the dialog's range.
                durationSeconds = Math.max(2.0, Math.min(180.0, durationSeconds + (event.isShiftClick() ? -2.0 : 2.0)));
                redraw();
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("cutscene.gui.shape-gen.duration-dialog-title"),
                        tr("cutscene.gui.shape-gen.duration-dialog-hint"),
                        durationSeconds, 2.0, 180.0, val -> { durationSeconds = val; open(); }, this::open);
            }
        });

        setButton(15, TextUtil.item(Material.RAIL, tr("cutscene.gui.shape-gen.interp-title", "interp", trEnum(interpolation)),
                tr("cutscene.gui.shape-gen.interp-lore")), event -> {
            // Toggles only between CATMULL_ROM and LINEAR, unlike the shape button, which cycles
            // with next().
            interpolation = interpolation == InterpolationType.CATMULL_ROM ? InterpolationType.LINEAR : InterpolationType.CATMULL_ROM;
            redraw();
        });

        setButton(16, TextUtil.item(focusCenter ? Material.ENDER_EYE : Material.ENDER_PEARL,
                tr("cutscene.gui.shape-gen.focus-title", "state", focusCenter ? tr("common.yes") : tr("common.no")),
                trList("cutscene.gui.shape-gen.focus-lore",
                        "mode", replaceExisting ? tr("cutscene.gui.shape-gen.mode-replace") : tr("cutscene.gui.shape-gen.mode-append"))), event -> {
            // Right-click flips replaceExisting, which the lore shows as replace or append mode;
            // any other click flips focusCenter, which sets the title text and icon.
            if (event.isRightClick()) {
                replaceExisting = !replaceExisting;
            } else {
                focusCenter = !focusCenter;
            }
            redraw();
        });

        setButton(22, TextUtil.item(Material.EMERALD_BLOCK, tr("cutscene.gui.shape-gen.generate-title"),
                tr("cutscene.gui.shape-gen.generate-lore")), event -> {
            // The undo snapshot is pushed before the keyframe list is touched. Generation is
            // centred on a clone of the player's location, so the centre is where the player
            // stands at click time.
            plugin.getCutsceneEditorManager().pushUndoSnapshot(player.getUniqueId(), cutscene);
            List<CameraKeyframe> generated = CutsceneShapeGenerator.generate(
                    shape,
                    player.getLocation().clone(),
                    radius,
                    heightDelta,
                    pointCount,
                    durationSeconds,
                    interpolation,
                    focusCenter
            );
            // Replace mode hands the generated list to setKeyframes; append mode adds the new
            // points after the existing keyframes.
            if (replaceExisting) {
                cutscene.setKeyframes(generated);
            } else {
                cutscene.getKeyframes().addAll(generated);
            }
            plugin.getCutsceneManager().save(cutscene);
            plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(player, cutscene);
            // The message reports how many keyframes were generated, not the new total, and the
            // player then goes to the settings menu rather than back here.
            plugin.getMessages().send(player, "cutscene.gui.shape-gen.generated", "shape", trEnum(shape), "count", generated.size());
            new CutsceneSettingsMenu(plugin, player, cutscene).open();
        });

        // Leaving through this button generates nothing.
        setButton(31, TextUtil.item(Material.ARROW, tr("cutscene.gui.shape-gen.back-to-cutscene")),
                event -> new CutsceneSettingsMenu(plugin, player, cutscene).open());
    }
}
