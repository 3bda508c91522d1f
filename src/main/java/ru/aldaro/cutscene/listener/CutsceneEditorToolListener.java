/*
 * Turns clicks made with tagged editor tool items into cutscene editor actions, and keeps those
 * items from being dropped or moved. Each tool item carries its tool id as a string under the
 * editor manager's tool key. The interact handler reads that id, cancels the vanilla action and
 * picks the editor call from the click side and whether the player is sneaking. Every tool except
 * exit needs a cutscene already bound to the player in the editor manager. All editor state lives
 * in the manager, so the listener holds only the plugin reference.
 */
package ru.aldaro.cutscene.listener;

import java.util.Arrays;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.gui.CutsceneSettingsMenu;
import ru.aldaro.cutscene.gui.KeyframeEditMenu;
import ru.aldaro.cutscene.manager.CutsceneEditorManager;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.PreviewMode;

/**
 * Listens for interactions with cutscene editor tool items.
 */
public final class CutsceneEditorToolListener implements Listener {

    private final AldaRoPlugin plugin;

    public CutsceneEditorToolListener(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // The interact event can fire once for each hand, so handling only the main hand keeps one
        // click from running a tool twice; tools held in the off hand are ignored.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player p = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || !item.hasItemMeta()) return;

        // Items without a string under the tool key are ordinary items and are left to vanilla
        // handling.
        String toolId = item.getItemMeta().getPersistentDataContainer()
                .get(plugin.getCutsceneEditorManager().getToolKey(), PersistentDataType.STRING);
        if (toolId == null) return;

        // Cancelled before any checks, so a tool click never places or uses the item, even when no
        // cutscene is selected or the id is unknown.
        event.setCancelled(true);

        Action action = event.getAction();
        // Every action that is not a left click, including physical interactions, counts as a
        // right click below.
        boolean isLeft = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
        boolean isShift = p.isSneaking();

        CutsceneEditorManager editor = plugin.getCutsceneEditorManager();
        Cutscene cs = editor.getEditingCutscene(p.getUniqueId());

        // Tools that don't need an active selected cutscene.
        if (CutsceneEditorManager.TOOL_EXIT.equals(toolId)) {
            editor.disableTools(p, true);
            return;
        }

        if (cs == null) {
            plugin.getMessages().send(p, "cutscene.no-editor-selected");
            return;
        }

        switch (toolId) {
            case CutsceneEditorManager.TOOL_ADD -> {
                // Default 3.0 sec; shift+click inserts after the selected keyframe instead of appending.
                editor.addPoint(p, 3.0, isShift);
            }
            case CutsceneEditorManager.TOOL_SELECT -> {
                if (cs.getKeyframes().isEmpty()) {
                    plugin.getMessages().send(p, "cutscene.no-points");
                    return;
                }
                // The manager wraps the index, so a left click on keyframe 0 passes -1 and selects
                // the last keyframe.
                int idx = editor.getSelectedIndex(p.getUniqueId());
                if (isShift) {
                    new KeyframeEditMenu(plugin, p, cs, idx).open();
                } else if (isLeft) {
                    editor.setSelectedIndex(p, idx - 1);
                } else {
                    editor.setSelectedIndex(p, idx + 1);
                }
            }
            case CutsceneEditorManager.TOOL_MOVE_OR_DEL -> {
                // -1 tells the manager to use the selected keyframe.
                if (isShift) editor.deleteSelectedPoint(p, -1);
                else editor.updateSelectedPoint(p, -1);
            }
            case CutsceneEditorManager.TOOL_RECORD -> {
                if (isShift) {
                    editor.cycleRecordMode(p);
                } else {
                    plugin.getCutsceneRecorder().toggle(p, cs,
                            editor.getRecordMode(p.getUniqueId()),
                            editor.getRecordIntervalSec(p.getUniqueId()));
                }
            }
            case CutsceneEditorManager.TOOL_PREVIEW -> {
                // Left click — real spectator flight; right click — drone preview.
                // Shift+click — preview starting from the selected keyframe.
                editor.preview(p, cs,
                        isLeft ? PreviewMode.FIRST_PERSON : PreviewMode.THIRD_PERSON, isShift);
            }
            case CutsceneEditorManager.TOOL_PATH_3D -> {
                plugin.getCutscenePreviewRenderer().toggle3DPath(p, cs);
            }
            case CutsceneEditorManager.TOOL_UNDO_REDO -> {
                if (isLeft) editor.undo(p);
                else editor.redo(p);
            }
            case CutsceneEditorManager.TOOL_MENU -> {
                new CutsceneSettingsMenu(plugin, p, cs).open();
            }
            // Unknown ids do nothing, but the click stays cancelled.
            default -> {
            }
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        ItemStack stack = event.getItemDrop().getItemStack();
        if (stack.hasItemMeta() && stack.getItemMeta().getPersistentDataContainer()
                .has(plugin.getCutsceneEditorManager().getToolKey(), PersistentDataType.STRING)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        // Clicks are only guarded while tools are active, so tagged items left over outside editor
        // mode can still be moved.
        if (!plugin.getCutsceneEditorManager().isToolsActive(p.getUniqueId())) return;
        ItemStack current = event.getCurrentItem();
        // A number-key press swaps the hotbar slot's item too, so a tool there is guarded as well.
        ItemStack swapped = event.getHotbarButton() >= 0 ? p.getInventory().getItem(event.getHotbarButton()) : null;
        for (ItemStack item : Arrays.asList(current, swapped)) {
            if (item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer()
                    .has(plugin.getCutsceneEditorManager().getToolKey(), PersistentDataType.STRING)) {
                event.setCancelled(true);
            }
        }
    }
}
