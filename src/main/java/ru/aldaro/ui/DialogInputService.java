/*
 * Collects text from a player through Paper dialogs. Each prompt closes the player's open
 * inventory, builds a one-off dialog and shows it. Button presses arrive in dialog callbacks,
 * which reschedule the caller's callbacks onto the main server thread with runTask. The
 * promptDouble and promptInt methods add parsing and range checks on top of promptText, and on bad
 * input they report the problem and fall through to onCancel. The showInfoDialog method shows
 * read-only lines with a single back button.
 */
package ru.aldaro.ui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.util.TextUtil;

/**
 * Small wrapper around the Paper Dialog API for text input within
 * inventory GUIs. The inventory is closed first, the dialog is shown,
 * and the result is delivered to the callback on the main thread.
 */
public final class DialogInputService {

    private final AldaRoPlugin plugin;

    public DialogInputService(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Asks for a single text value.
     */
    public void promptText(Player player, String titleMm, String hintMm, String labelMm,
                           String initialValue, Consumer<String> onSubmit, Runnable onCancel) {
        // Uses a default maximum length of 256 characters.
        promptText(player, titleMm, hintMm, labelMm, initialValue, 256, onSubmit, onCancel);
    }

    public void promptText(Player player, String titleMm, String hintMm, String labelMm,
                           String initialValue, int maxLength,
                           Consumer<String> onSubmit, Runnable onCancel) {
        player.closeInventory();
        String safeInitial = initialValue != null ? initialValue : "";
        // The hint is left out when it is null or empty; otherwise it becomes a single plain
        // message 260 wide.
        List<DialogBody> bodies = hintMm == null || hintMm.isEmpty()
                ? List.of()
                : List.of(DialogBody.plainMessage(TextUtil.parse(hintMm), 260));

        // The input key "value" must match the key read back in the apply callback. The maximum
        // length is raised to at least 16, so promptInt's 24 and promptDouble's 32 pass through
        // unchanged.
        Dialog dialog = Dialog.create((builder) -> builder.empty()
                .base(DialogBase.builder(TextUtil.parse(titleMm))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(bodies)
                        .inputs(List.of(DialogInput.text("value", TextUtil.parse(labelMm))
                                .width(260)
                                .labelVisible(true)
                                .initial(safeInitial)
                                .maxLength(Math.max(16, maxLength))
                                .build()))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(TextUtil.parse(plugin.getMessages().raw(player, "dialog.apply"))).width(120)
                                .action(DialogAction.customClick((view, audience) -> {
                                    // A missing value is passed on as an empty string, so onSubmit
                                    // always receives a non-null value.
                                    String val = view.getText("value");
                                    // The value is read inside the dialog callback, but onSubmit
                                    // runs on a later main-thread tick through runTask; each
                                    // button's callback is limited to one use.
                                    Bukkit.getScheduler().runTask(plugin, () -> {
                                        if (onSubmit != null) onSubmit.accept(val != null ? val : "");
                                    });
                                }, ClickCallback.Options.builder().uses(1).build()))
                                .build(),
                        ActionButton.builder(TextUtil.parse(plugin.getMessages().raw(player, "dialog.cancel"))).width(120)
                                .action(DialogAction.customClick((view, audience) -> {
                                    Bukkit.getScheduler().runTask(plugin, () -> {
                                        if (onCancel != null) onCancel.run();
                                    });
                                }, ClickCallback.Options.builder().uses(1).build()))
                                .build())));

        player.showDialog(dialog);
    }

    /**
     * Asks for a number within a range; on invalid input reports it and calls onCancel.
     */
    public void promptDouble(Player player, String titleMm, String hintMm, double initialValue,
                             double min, double max, Consumer<Double> onSubmit, Runnable onCancel) {
        // The label shows the allowed range, filled in from min and max.
        String label = plugin.getMessages()
                .raw(player, "dialog.enter-number-label", "min", min, "max", max);
        promptText(player, titleMm, hintMm, label, String.valueOf(initialValue), 32, raw -> {
            try {
                // Surrounding spaces are trimmed and a comma is accepted as the decimal separator,
                // so " 2,75 " parses to 2.75.
                double parsed = Double.parseDouble(raw.trim().replace(',', '.'));
                // Both bounds are inclusive, so entering exactly min or max is accepted; NaN
                // passes neither comparison and is refused.
                if (!(parsed >= min && parsed <= max)) {
                    plugin.getMessages().sendRaw(player,
                            plugin.getMessages().raw(player, "dialog.number-out-of-range", "min", min, "max", max));
                    // Out-of-range input reports the allowed range and then takes the cancel path,
                    // so callers handle it the same way as a cancel.
                    if (onCancel != null) onCancel.run();
                    return;
                }
                onSubmit.accept(parsed);
            } catch (NumberFormatException e) {
                plugin.getMessages().sendRaw(player,
                        plugin.getMessages().raw(player, "dialog.invalid-number", "raw", raw));
                if (onCancel != null) onCancel.run();
            }
        }, onCancel);
    }

    public void promptInt(Player player, String titleMm, String hintMm, int initialValue,
                          int min, int max, Consumer<Integer> onSubmit, Runnable onCancel) {
        String label = plugin.getMessages()
                .raw(player, "dialog.enter-int-label", "min", min, "max", max);
        promptText(player, titleMm, hintMm, label, String.valueOf(initialValue), 24, raw -> {
            try {
                // Only whole numbers parse here and no comma handling is applied, so "5.0" throws
                // NumberFormatException and is reported with the invalid-int message.
                int parsed = Integer.parseInt(raw.trim());
                if (parsed < min || parsed > max) {
                    plugin.getMessages().sendRaw(player,
                            plugin.getMessages().raw(player, "dialog.number-out-of-range", "min", min, "max", max));
                    if (onCancel != null) onCancel.run();
                    return;
                }
                onSubmit.accept(parsed);
            } catch (NumberFormatException e) {
                plugin.getMessages().sendRaw(player,
                        plugin.getMessages().raw(player, "dialog.invalid-int", "raw", raw));
                if (onCancel != null) onCancel.run();
            }
        }, onCancel);
    }

    /**
     * Informational dialog with a single "Back" button. Closes the GUI and
     * calls onBack when the player presses the button.
     */
    public void showInfoDialog(Player player, String titleMm, List<String> lines, Runnable onBack) {
        player.closeInventory();
        // Each line becomes its own plain message 320 wide, parsed from MiniMessage.
        List<DialogBody> bodies = lines.stream()
                .map(l -> DialogBody.plainMessage(TextUtil.parse(l), 320))
                .toList();
        // The back label is wrapped as plain text rather than parsed, unlike the apply and cancel
        // labels in promptText; onBack runs on the main thread once.
        ActionButton backBtn = ActionButton.builder(Component.text(plugin.getMessages().raw(player, "dialog.back"))).width(150)
                .action(DialogAction.customClick((view, audience) -> {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        if (onBack != null) onBack.run();
                    });
                }, ClickCallback.Options.builder().uses(1).build()))
                .build();
        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(TextUtil.parse(titleMm))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(bodies)
                        .build())
                .type(DialogType.notice(backBtn)));
        player.showDialog(dialog);
    }
}
