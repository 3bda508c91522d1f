/*
 * Keeps each player's cutscene editor state in memory, keyed by UUID: the cutscene being edited,
 * the selected keyframe, the recorder settings, the saved inventory and the undo and redo stacks.
 * A player must be bound with selectCutscene first, since the editing calls return early or send
 * an error without a bound cutscene. Every keyframe edit follows the same order: validate, push an
 * undo snapshot, change the cutscene's list, fix the selection, save through the cutscene manager,
 * then refresh the 3D path view. enableTools swaps the inventory for tagged tool items that the
 * tool listener reads back by id. disableTools restores the inventory and also runs on quit and
 * shutdown.
 */
package ru.aldaro.cutscene.manager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.CameraKeyframe;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.cutscene.model.FocusKeyframe;
import ru.aldaro.cutscene.model.PreviewMode;
import ru.aldaro.util.TextUtil;

/**
 * Manages the per-player cutscene editor state: selected cutscene, tool items
 * and the undo/redo history.
 *
 * <p>Editing model:
 * <ul>
 *   <li>{@link #TOOL_ADD} — adds a <b>new keyframe</b> at the player's current
 *       location. A plain click appends it to the end, a shift click inserts it
 *       right after the selected one.</li>
 *   <li>{@link #TOOL_MOVE_OR_DEL} — shift-click deletes the selected keyframe,
 *       a simple click moves it to the player's current location. The segment
 *       duration is never touched (use the keyframe menu for that).</li>
 *   <li>{@link #TOOL_PREVIEW} — left click is a real spectator flight,
 *       right click is the drone preview; shift starts from the selected point.</li>
 * </ul>
 * The editor tools are stripped (with inventory restore) on exit, quit or server shutdown.
 */
public final class CutsceneEditorManager {

    /** Tool ids. */
    public static final String TOOL_ADD = "add_point";
    /**
     * These values are written into tool items by makeTool and matched by the tool listener's
     * switch, so each must be distinct.
     */
    public static final String TOOL_SELECT = "select_point";
    public static final String TOOL_MOVE_OR_DEL = "move_or_del";
    public static final String TOOL_RECORD = "record_video";
    public static final String TOOL_PREVIEW = "preview";
    public static final String TOOL_PATH_3D = "toggle_3d";
    public static final String TOOL_UNDO_REDO = "undo_redo";
    public static final String TOOL_MENU = "open_menu";
    public static final String TOOL_EXIT = "exit_editor";

    /**
     * Cap on undo entries per player; the oldest snapshot is dropped when a new one would exceed
     * it.
     */
    private static final int MAX_HISTORY = 30;

    /** Snapshot of the editable content of a cutscene, used for undo/redo. */
    public record HistorySnapshot(String cutsceneId,
                                  List<CameraKeyframe> keyframes,
                                  List<FocusKeyframe> focusPoints) {

        /**
         * Every keyframe and focus point is copied into new lists, so the snapshot does not hold
         * the cutscene's live lists.
         */
        public static HistorySnapshot capture(Cutscene cs) {
            List<CameraKeyframe> kfCopy = new ArrayList<>(cs.getKeyframes().size());
            for (CameraKeyframe kf : cs.getKeyframes()) kfCopy.add(kf.copy());
            List<FocusKeyframe> fpCopy = new ArrayList<>(cs.getFocusPoints().size());
            for (FocusKeyframe fp : cs.getFocusPoints()) fpCopy.add(fp.copy());
            return new HistorySnapshot(cs.getId(), kfCopy, fpCopy);
        }
    }

    private static final class EditorState {
        String cutsceneId;
        /**
         * Zero-based index into the edited cutscene's keyframes; most writers clamp or wrap it
         * into range.
         */
        int selectedIndex = 0;
        boolean toolsActive = false;
        /**
         * Holds the player's inventory only while tools are active; null at other times.
         */
        ItemStack[] savedContents;
        CutsceneRecorder.RecordMode recordMode = CutsceneRecorder.RecordMode.FLIGHT;
        /**
         * Default recording interval; setRecordIntervalSec keeps it between 0.25 and 2.0 seconds.
         */
        double recordIntervalSec = 0.5;
        /** Undo history: snapshots taken BEFORE each mutation. */
        final Deque<HistorySnapshot> undoStack = new ArrayDeque<>();
        /** Redo history: snapshots of states we left via undo. */
        final Deque<HistorySnapshot> redoStack = new ArrayDeque<>();
    }

    private final AldaRoPlugin plugin;
    private final NamespacedKey toolKey;
    /**
     * Entries are created on first use and removed only by restoreAllOnShutdown, so state outlives
     * tool toggling and cutscene switches.
     */
    private final Map<UUID, EditorState> sessions = new HashMap<>();

    public CutsceneEditorManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.toolKey = new NamespacedKey(plugin, "editor_tool");
    }

    public NamespacedKey getToolKey() {
        return toolKey;
    }

    /** Binds a player to the cutscene they are currently editing. */
    public void selectCutscene(Player p, Cutscene cs) {
        EditorState s = sessions.computeIfAbsent(p.getUniqueId(), k -> new EditorState());
        // History is per-cutscene — switching cutscenes starts a clean slate.
        if (!cs.getId().equals(s.cutsceneId)) {
            s.undoStack.clear();
            s.redoStack.clear();
        }
        s.cutsceneId = cs.getId();
        // Clamps the old selection to the new list: with 3 keyframes a selection of 5 becomes 2,
        // and with none size - 1 is -1, which max turns into 0.
        s.selectedIndex = Math.max(0, Math.min(s.selectedIndex, cs.getKeyframes().size() - 1));
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(p, cs);
    }

    public Cutscene getEditingCutscene(UUID playerId) {
        EditorState s = sessions.get(playerId);
        // Resolved by id on each call, so a cutscene that the cutscene manager no longer returns
        // leaves the player with no editing cutscene.
        return s != null && s.cutsceneId != null ? plugin.getCutsceneManager().get(s.cutsceneId) : null;
    }

    public int getSelectedIndex(UUID playerId) {
        EditorState s = sessions.get(playerId);
        return s != null ? s.selectedIndex : 0;
    }

    public CutsceneRecorder.RecordMode getRecordMode(UUID playerId) {
        EditorState s = sessions.get(playerId);
        return s != null ? s.recordMode : CutsceneRecorder.RecordMode.FLIGHT;
    }

    /** Cycles the recorder mode chosen in the editor. */
    public void cycleRecordMode(Player p) {
        EditorState s = sessions.computeIfAbsent(p.getUniqueId(), k -> new EditorState());
        s.recordMode = s.recordMode.next();
        plugin.getMessages().send(p, "cutscene.editor.record-mode-changed", "mode",
                plugin.getMessages().enumName(p, s.recordMode));
    }

    public double getRecordIntervalSec(UUID playerId) {
        EditorState s = sessions.get(playerId);
        return s != null ? s.recordIntervalSec : 0.5;
    }

    public void setRecordIntervalSec(UUID playerId, double sec) {
        EditorState s = sessions.computeIfAbsent(playerId, k -> new EditorState());
        // Out-of-range input is clamped: 0.1 becomes 0.25 and 5 becomes 2.0.
        s.recordIntervalSec = Math.max(0.25, Math.min(2.0, sec));
    }

    /** Pushes a snapshot of the cutscene onto the undo stack (clears redo). */
    public void pushUndoSnapshot(UUID playerId, Cutscene cs) {
        if (cs == null) return;
        EditorState s = sessions.computeIfAbsent(playerId, k -> new EditorState());
        // push adds at the front, so removeLast drops the oldest entry; with 30 stored, a new push
        // keeps the count at 30.
        if (s.undoStack.size() >= MAX_HISTORY) s.undoStack.removeLast();
        s.undoStack.push(HistorySnapshot.capture(cs));
        // A fresh edit starts a new branch, so states left by undo can no longer be redone.
        s.redoStack.clear();
    }

    public boolean canUndo(UUID playerId) {
        EditorState s = sessions.get(playerId);
        return s != null && !s.undoStack.isEmpty();
    }

    public boolean canRedo(UUID playerId) {
        EditorState s = sessions.get(playerId);
        return s != null && !s.redoStack.isEmpty();
    }

    /** Reverts the cutscene to the last snapshot. Returns false if nothing to undo. */
    public boolean undo(Player p) {
        EditorState s = sessions.get(p.getUniqueId());
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (s == null || cs == null || s.undoStack.isEmpty()) {
            plugin.getMessages().send(p, "cutscene.editor.undo-empty");
            return false;
        }
        HistorySnapshot snap = s.undoStack.pop();
        // A snapshot from another cutscene is popped and dropped without a message; selectCutscene
        // clears both stacks on a switch, so this only happens if they were filled another way.
        if (!snap.cutsceneId().equals(cs.getId())) return false;
        // The current state is captured before it is overwritten so redo can return to it.
        s.redoStack.push(HistorySnapshot.capture(cs));
        applySnapshot(p, cs, s, snap);
        plugin.getMessages().send(p, "cutscene.editor.undone", "remaining", s.undoStack.size());
        return true;
    }

    /** Re-applies the last undone snapshot. Returns false if nothing to redo. */
    public boolean redo(Player p) {
        EditorState s = sessions.get(p.getUniqueId());
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (s == null || cs == null || s.redoStack.isEmpty()) {
            plugin.getMessages().send(p, "cutscene.editor.redo-empty");
            return false;
        }
        HistorySnapshot snap = s.redoStack.pop();
        if (!snap.cutsceneId().equals(cs.getId())) return false;
        // Unlike pushUndoSnapshot this leaves the redo stack alone, so further redos remain
        // available.
        if (s.undoStack.size() >= MAX_HISTORY) s.undoStack.removeLast();
        s.undoStack.push(HistorySnapshot.capture(cs));
        applySnapshot(p, cs, s, snap);
        plugin.getMessages().send(p, "cutscene.editor.redone");
        return true;
    }

    private void applySnapshot(Player p, Cutscene cs, EditorState s, HistorySnapshot snap) {
        // The popped snapshot's lists become the cutscene's live lists; no stack holds that
        // snapshot any longer.
        cs.setKeyframes(snap.keyframes());
        cs.setFocusPoints(snap.focusPoints());
        // The restored list may be shorter, so the selection is clamped as in selectCutscene.
        s.selectedIndex = Math.max(0, Math.min(s.selectedIndex, cs.getKeyframes().size() - 1));
        plugin.getCutsceneManager().save(cs);
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(p, cs);
    }

    /** Sets the selected index, wrapping around the keyframe list. */
    public void setSelectedIndex(Player p, int index) {
        EditorState s = sessions.get(p.getUniqueId());
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (s == null || cs == null || cs.getKeyframes().isEmpty()) return;
        int size = cs.getKeyframes().size();
        // Wraps negative and too-large values: with 4 keyframes, -1 gives ((-1 % 4) + 4) % 4 = 3
        // and 4 gives 0.
        s.selectedIndex = ((index % size) + size) % size;
        CameraKeyframe kf = cs.getKeyframes().get(s.selectedIndex);
        // Shown 1-based, so index 0 is reported as point 1.
        plugin.getMessages().send(p, "cutscene.point-selected", Map.of(
                "index", String.valueOf(s.selectedIndex + 1),
                "total", String.valueOf(size),
                "duration", String.valueOf(kf.getDurationSeconds()),
                "interp", plugin.getMessages().enumName(p, kf.getInterpolation())));
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(p, cs);
    }

    public boolean isToolsActive(UUID playerId) {
        EditorState s = sessions.get(playerId);
        return s != null && s.toolsActive;
    }

    /** Toggles the editor tool set. */
    public void toggleTools(Player p) {
        if (isToolsActive(p.getUniqueId())) {
            disableTools(p, true);
        } else {
            enableTools(p);
        }
    }

    /**
     * Saves the player's inventory and hands out the editor tool items.
     *
     * @param p the player
     */
    public void enableTools(Player p) {
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (cs == null) {
            plugin.getMessages().send(p, "cutscene.no-editor-selected");
            return;
        }
        // Non-null here because getEditingCutscene only returns a cutscene when a session exists.
        EditorState s = sessions.get(p.getUniqueId());
        // Returning early keeps a second call from saving the tool items over the saved inventory.
        if (s.toolsActive) return;
        s.savedContents = p.getInventory().getContents().clone();
        s.toolsActive = true;

        // Tools fill hotbar slots 0 to 8 of the cleared inventory.
        p.getInventory().clear();
        p.getInventory().setItem(0, makeTool(p, Material.EMERALD, TOOL_ADD, "cutscene.tools.add"));
        p.getInventory().setItem(1, makeTool(p, Material.COMPASS, TOOL_SELECT, "cutscene.tools.select"));
        p.getInventory().setItem(2, makeTool(p, Material.FEATHER, TOOL_MOVE_OR_DEL, "cutscene.tools.move-or-del"));
        p.getInventory().setItem(3, makeTool(p, Material.REDSTONE_BLOCK, TOOL_RECORD, "cutscene.tools.record"));
        p.getInventory().setItem(4, makeTool(p, Material.OBSERVER, TOOL_PREVIEW, "cutscene.tools.preview"));
        p.getInventory().setItem(5, makeTool(p, Material.BLAZE_POWDER, TOOL_PATH_3D, "cutscene.tools.path-3d"));
        p.getInventory().setItem(6, makeTool(p, Material.RECOVERY_COMPASS, TOOL_UNDO_REDO, "cutscene.tools.undo-redo"));
        p.getInventory().setItem(7, makeTool(p, Material.CHEST, TOOL_MENU, "cutscene.tools.menu"));
        p.getInventory().setItem(8, makeTool(p, Material.BARRIER, TOOL_EXIT, "cutscene.tools.exit"));

        plugin.getMessages().send(p, "cutscene.tools-enabled");
    }

    /**
     * Restores the saved inventory and removes editor items.
     *
     * @param p the player
     * @param notify send disabled message
     */
    public void disableTools(Player p, boolean notify) {
        EditorState s = sessions.get(p.getUniqueId());
        if (s == null || !s.toolsActive) return;
        // Stop any running recording before leaving the editor.
        plugin.getCutsceneRecorder().stopRecording(p, true);
        // Clearing first removes the tool items, even when no saved inventory is present to put
        // back.
        p.getInventory().clear();
        if (s.savedContents != null) {
            p.getInventory().setContents(s.savedContents);
            s.savedContents = null;
        }
        s.toolsActive = false;
        // Drone preview and 3D path are tied to editor mode and stop with it.
        plugin.getCutscenePreviewRenderer().stopAll(p.getUniqueId());
        if (notify) plugin.getMessages().send(p, "cutscene.tools-disabled");
    }

    /**
     * Adds the player's current position as a new camera keyframe.
     *
     * @param p the player
     * @param durationSeconds duration of the new segment
     * @param insertAfterSelected when true, the point is inserted right after the
     *                            selected keyframe instead of being appended
     */
    public void addPoint(Player p, double durationSeconds, boolean insertAfterSelected) {
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (cs == null) {
            plugin.getMessages().send(p, "cutscene.no-editor-selected");
            return;
        }
        // Non-null for the same reason as in enableTools.
        EditorState s = sessions.get(p.getUniqueId());
        // Pushed before the list changes, so undo returns to the state without the new point.
        pushUndoSnapshot(p.getUniqueId(), cs);
        CameraKeyframe kf = new CameraKeyframe(p.getLocation().clone(), durationSeconds);
        int idx;
        if (insertAfterSelected && !cs.getKeyframes().isEmpty()) {
            // Insert right after the selected keyframe.
            idx = Math.min(cs.getKeyframes().size(), s.selectedIndex + 1);
            cs.getKeyframes().add(idx, kf);
            plugin.getMessages().send(p, "cutscene.point-inserted",
                    Map.of("index", String.valueOf(idx + 1)));
        } else {
            cs.getKeyframes().add(kf);
            idx = cs.getKeyframes().size() - 1;
            plugin.getMessages().send(p, "cutscene.point-added",
                    Map.of("index", String.valueOf(idx + 1), "duration", String.valueOf(durationSeconds)));
        }
        // The new point becomes the selection, so a following move or delete acts on it.
        s.selectedIndex = idx;
        plugin.getCutsceneManager().save(cs);
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(p, cs);
    }

    /**
     * Moves the selected keyframe to the player's current location.
     * The segment duration is never modified.
     * Called by the feather tool (without shift).
     *
     * @param p the player
     * @param index index to update or -1 for the selected one
     */
    public void updateSelectedPoint(Player p, int index) {
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (cs == null || cs.getKeyframes().isEmpty()) {
            plugin.getMessages().send(p, "cutscene.no-points");
            return;
        }
        EditorState s = sessions.get(p.getUniqueId());
        // A negative index means the current selection.
        int idx = index >= 0 ? index : s.selectedIndex;
        if (idx < 0 || idx >= cs.getKeyframes().size()) {
            plugin.getMessages().send(p, "cutscene.no-points");
            return;
        }
        // The snapshot is only taken after validation, so rejected moves add no history.
        pushUndoSnapshot(p.getUniqueId(), cs);
        CameraKeyframe kf = cs.getKeyframes().get(idx);
        kf.setLocation(p.getLocation().clone());
        s.selectedIndex = idx;
        plugin.getCutsceneManager().save(cs);
        plugin.getMessages().send(p, "cutscene.point-updated", Map.of("index", String.valueOf(idx + 1)));
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(p, cs);
    }

    /**
     * Deletes the selected keyframe (or the one at the given index).
     */
    public void deleteSelectedPoint(Player p, int index) {
        Cutscene cs = getEditingCutscene(p.getUniqueId());
        if (cs == null || cs.getKeyframes().isEmpty()) {
            plugin.getMessages().send(p, "cutscene.no-points");
            return;
        }
        EditorState s = sessions.get(p.getUniqueId());
        int idx = index >= 0 ? index : s.selectedIndex;
        // An out-of-range index returns without a message or a history entry.
        if (idx < 0 || idx >= cs.getKeyframes().size()) return;
        pushUndoSnapshot(p.getUniqueId(), cs);
        cs.getKeyframes().remove(idx);
        // With 3 keyframes and selection 2, deleting index 2 moves the selection to 1; deleting
        // the only keyframe leaves it at 0.
        s.selectedIndex = Math.max(0, Math.min(s.selectedIndex, cs.getKeyframes().size() - 1));
        plugin.getCutsceneManager().save(cs);
        plugin.getMessages().send(p, "cutscene.point-deleted", Map.of("index", String.valueOf(idx + 1)));
        plugin.getCutscenePreviewRenderer().refresh3DPathIfActive(p, cs);
    }

    /**
     * Teleports the editor to the first or last keyframe of the timeline.
     *
     * @param p the player
     * @param cs the cutscene
     * @param last true for the end of the flight, false for the beginning
     */
    public void teleportEndpoint(Player p, Cutscene cs, boolean last) {
        if (cs == null || cs.getKeyframes().isEmpty()) {
            plugin.getMessages().send(p, "cutscene.no-points");
            return;
        }
        CameraKeyframe kf = last ? cs.getKeyframes().getLast() : cs.getKeyframes().getFirst();
        if (kf.getLocation() == null) {
            plugin.getMessages().send(p, "cutscene.no-points");
            return;
        }
        p.teleport(kf.getLocation());
        plugin.getMessages().send(p,
                last ? "cutscene.editor.teleported-end" : "cutscene.editor.teleported-start",
                "id", cs.getId());
    }

    /**
     * Starts a preview of a cutscene. The drone preview toggles off if already active.
     *
     * @param p the player
     * @param cs the cutscene
     * @param startAtSelected when true the preview starts from the selected keyframe
     */
    public void preview(Player p, Cutscene cs, PreviewMode mode, boolean startAtSelected) {
        if (cs == null) {
            plugin.getMessages().send(p, "cutscene.no-editor-selected");
            return;
        }
        // Without shift every preview starts at keyframe 0.
        int startIdx = startAtSelected ? getSelectedIndex(p.getUniqueId()) : 0;
        // Third person toggles the drone preview; any other mode starts real playback through the
        // cutscene player.
        if (mode == PreviewMode.THIRD_PERSON) {
            if (plugin.getCutscenePreviewRenderer().isDroneActive(p.getUniqueId())) {
                plugin.getCutscenePreviewRenderer().stopDronePreview(p.getUniqueId(), true);
            } else {
                plugin.getCutscenePreviewRenderer().startDronePreview(p, cs, startIdx);
            }
        } else {
            plugin.getCutscenePlayer().play(p, cs, startIdx, null);
        }
    }

    /** Restores every editing player's inventory (server shutdown). */
    public void restoreAllOnShutdown() {
        // Players who are offline are skipped, and their saved inventories are lost when the map
        // is cleared below.
        for (UUID uuid : List.copyOf(sessions.keySet())) {
            Player p = plugin.getServer().getPlayer(uuid);
            if (p != null) disableTools(p, false);
        }
        sessions.clear();
    }

    /**
     * Name and lore come from the message keys key.name and key.lore for the player; the tool id
     * tag is what the tool listener reads back.
     */
    private ItemStack makeTool(Player p, Material material, String toolId, String key) {
        String name = plugin.getMessages().raw(p, key + ".name");
        List<String> lore = plugin.getMessages().list(p, key + ".lore");
        ItemStack stack = TextUtil.item(material, name, lore);
        stack.editMeta(meta -> meta.getPersistentDataContainer()
                .set(toolKey, PersistentDataType.STRING, toolId));
        return stack;
    }
}
