/*
 * Runs a per-player in-game editor for trigger geometry. Entering it saves a cloned copy of the
 * player's inventory, replaces the inventory with tool items tagged with an action and a trigger
 * id, and starts the visualizer. Clicks with those tools reach handleToolUse or handleWandClick,
 * which edit the TriggerData, save it and refresh the visualizer. The confirm dialog ends a
 * session: confirm saves and opens the edit menu, while cancel rolls the geometry back to the
 * snapshot taken on entry; both give the saved inventory back. Session state lives in a map keyed
 * by player UUID, and restoreInventory removes the entry, so a saved inventory is returned at most
 * once.
 */
package ru.aldaro.trigger.manager;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.trigger.gui.TriggerEditMenu;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.util.Messages;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

public final class TriggerSelectionManager {

    /**
     * Action ids are written into each tool under toolKey and matched by the switch in
     * handleToolUse, where an unrecognised id falls through to bound selection.
     */
    public static final String TOOL_SELECT = "select_bounds";
    public static final String TOOL_SIZE = "resize_trigger";
    public static final String TOOL_VISUALIZE = "toggle_visual";
    public static final String TOOL_SHAPE = "cycle_shape_center";
    public static final String TOOL_TEST = "test_fire";
    public static final String TOOL_MENU = "open_menu";
    public static final String TOOL_CONFIRM = "confirm_exit";

    private final AldaRoPlugin plugin;
    private final NamespacedKey wandKey;
    private final NamespacedKey toolKey;

    /**
     * Immutable copy of every geometry field, taken each time the editor is entered, so that
     * cancel can put the trigger back the way it was.
     */
    private record GeometrySnapshot(String triggerId, String world, TriggerShape shape, double x1, double y1, double z1,
                                    double x2, double y2, double z2, double cx, double cy, double cz, double radius) {
        static GeometrySnapshot capture(TriggerData td) {
            return new GeometrySnapshot(
                    td.getId(),
                    td.getWorldName(), td.getShape(),
                    td.getX1(), td.getY1(), td.getZ1(), td.getX2(), td.getY2(), td.getZ2(),
                    td.getCx(), td.getCy(), td.getCz(),
                    td.getRadius());
        }

        /**
         * Writes shape, box, centre and radius regardless of the captured shape, so box and
         * non-box data both return to their captured values.
         */
        void restore(TriggerData td) {
            td.setShape(shape);
            td.setBox(world, x1, y1, z1, x2, y2, z2);
            td.setCenter(world, cx, cy, cz);
            td.setRadius(radius);
        }
    }

    /**
     * Per-player editor state. savedContents is taken only on the first entry, while triggerId and
     * snapshot are replaced every time enterEditor runs.
     */
    private static final class EditorSession {
        String triggerId;
        GeometrySnapshot snapshot;
        ItemStack[] savedContents;
    }

    /**
     * A plain HashMap; the dialog callbacks reach it only through runTask, so every access shown
     * happens on the server's main thread.
     */
    private final Map<UUID, EditorSession> sessions = new HashMap<>();

    public TriggerSelectionManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        // wandKey holds the trigger id and toolKey holds the action id on every tool item that
        // makeTool builds.
        this.wandKey = new NamespacedKey(plugin, "trigger_wand");
        this.toolKey = new NamespacedKey(plugin, "trigger_tool");
    }

    public NamespacedKey getWandKey() { return wandKey; }
    public NamespacedKey getToolKey() { return toolKey; }

    /**
     * An item carrying either key counts as a tool, so an item tagged with only wandKey is also
     * recognised and removed by removeWand.
     */
    public boolean isTool(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return false;
        var pdc = stack.getItemMeta().getPersistentDataContainer();
        return pdc.has(toolKey, PersistentDataType.STRING) || pdc.has(wandKey, PersistentDataType.STRING);
    }

    /**
     * Returns null when the item has no toolKey entry, including an item that carries only
     * wandKey.
     */
    public String getToolAction(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        return stack.getItemMeta().getPersistentDataContainer().get(toolKey, PersistentDataType.STRING);
    }

    public String getTriggerIdFromItem(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) return null;
        return stack.getItemMeta().getPersistentDataContainer()
                .get(wandKey, PersistentDataType.STRING);
    }

    /**
     * Same as enterEditor; it only forwards the call.
     */
    public void giveWand(Player player, TriggerData td) {
        enterEditor(player, td);
    }

    /**
     * A second call while a session is open keeps the first saved inventory rather than saving the
     * toolkit, so restoreInventory still returns the player's real items. The snapshot is retaken,
     * so cancel rolls back only to the state at the latest entry.
     */
    public void enterEditor(Player player, TriggerData td) {
        if (player == null || td == null) return;
        UUID uuid = player.getUniqueId();
        EditorSession session = sessions.get(uuid);
        if (session == null) {
            session = new EditorSession();
            ItemStack[] contents = player.getInventory().getContents();
            ItemStack[] copy = new ItemStack[contents.length];
            // Each stack is cloned so that later changes to the live items leave the saved copy
            // untouched; empty slots stay null.
            for (int i = 0; i < contents.length; i++) {
                copy[i] = contents[i] != null ? contents[i].clone() : null;
            }
            session.savedContents = copy;
            sessions.put(uuid, session);
        }
        session.triggerId = td.getId();
        session.snapshot = GeometrySnapshot.capture(td);

        // The inventory is cleared before equipping so that only the tool items remain during
        // editing.
        player.getInventory().clear();
        equipToolkit(player, td);

        plugin.getTriggerVisualizer().start(player, td.getId());

        plugin.getMessages().send(player, "trigger.tools-enabled", "id", td.getId());
    }

    /**
     * Places tools in hotbar slots 0 to 4, 7 and 8, leaving 5 and 6 empty; every tool carries the
     * same trigger id.
     */
    private void equipToolkit(Player player, TriggerData td) {
        String id = td.getId();
        Messages msgs = plugin.getMessages();

        player.getInventory().setItem(0, makeTool(Material.GOLDEN_HOE, TOOL_SELECT, id,
                msgs.raw(player, "trigger.tool.select.name"),
                msgs.list(player, "trigger.tool.select.lore")));

        player.getInventory().setItem(1, makeTool(Material.ENDER_PEARL, TOOL_SIZE, id,
                msgs.raw(player, "trigger.tool.size.name"),
                msgs.list(player, "trigger.tool.size.lore")));

        player.getInventory().setItem(2, makeTool(Material.GLOWSTONE_DUST, TOOL_VISUALIZE, id,
                msgs.raw(player, "trigger.tool.visualize.name"),
                msgs.list(player, "trigger.tool.visualize.lore")));

        player.getInventory().setItem(3, makeTool(Material.COMPASS, TOOL_SHAPE, id,
                msgs.raw(player, "trigger.tool.shape.name"),
                msgs.list(player, "trigger.tool.shape.lore")));

        player.getInventory().setItem(4, makeTool(Material.BLAZE_POWDER, TOOL_TEST, id,
                msgs.raw(player, "trigger.tool.test.name"),
                msgs.list(player, "trigger.tool.test.lore")));

        player.getInventory().setItem(7, makeTool(Material.CHEST, TOOL_MENU, id,
                msgs.raw(player, "trigger.tool.menu.name"),
                msgs.list(player, "trigger.tool.menu.lore")));

        player.getInventory().setItem(8, makeTool(Material.LIME_DYE, TOOL_CONFIRM, id,
                msgs.raw(player, "trigger.tool.confirm.name"),
                msgs.list(player, "trigger.tool.confirm.lore")));
    }

    /**
     * Builds the display item through TextUtil and then stamps both data keys, which isTool,
     * getToolAction and getTriggerIdFromItem read back.
     */
    private ItemStack makeTool(Material mat, String action, String triggerId, String name, List<String> lore) {
        ItemStack item = TextUtil.item(mat, name, lore);
        item.editMeta(m -> {
            m.getPersistentDataContainer().set(toolKey, PersistentDataType.STRING, action);
            m.getPersistentDataContainer().set(wandKey, PersistentDataType.STRING, triggerId);
        });
        return item;
    }

    /**
     * Replaces the whole current inventory with the saved copy. With no session, or no saved
     * contents, it strips only the tagged tool items and leaves everything else in place.
     */
    public void restoreInventory(Player player) {
        if (player == null) return;
        EditorSession session = sessions.remove(player.getUniqueId());
        if (session != null && session.savedContents != null) {
            player.getInventory().setContents(session.savedContents);
        } else {
            removeWand(player);
        }
    }

    public void restoreAllOnShutdown() {
        // Iterates over a copy of the key set because restoreInventory removes entries from
        // sessions, which would otherwise break iteration over the live key set.
        for (UUID uuid : List.copyOf(sessions.keySet())) {
            Player p = org.bukkit.Bukkit.getPlayer(uuid);
            if (p != null) restoreInventory(p);
        }
        // Sessions of players who are not online are dropped here, and their saved inventories go
        // with them.
        sessions.clear();
    }

    /**
     * Scans every slot up to getSize, not just the hotbar, and empties each slot that holds a
     * tagged tool.
     */
    public void removeWand(Player player) {
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (isTool(item)) {
                player.getInventory().setItem(i, null);
            }
        }
    }

    /**
     * An unknown trigger id ends the session at once: the inventory is restored and a not-found
     * message is sent before any tool logic runs.
     */
    public void handleToolUse(Player player, String action, String triggerId, Location blockLoc, boolean isLeft) {
        TriggerData td = plugin.getTriggerManager().get(triggerId);
        if (td == null) {
            restoreInventory(player);
            plugin.getMessages().send(player, "not-found", Map.of("id", triggerId));
            return;
        }

        switch (action) {
            case TOOL_SELECT -> handleSelectBounds(player, td, blockLoc, isLeft);
            case TOOL_SIZE -> {
                Messages msgs = plugin.getMessages();
                // Sneaking plus right-click opens a numeric prompt seeded with the current radius
                // and bounded to 0.5 to 64. The callback saves and refreshes on its own, so this
                // branch returns early.
                if (player.isSneaking() && !isLeft) {
                    plugin.getDialogInputService().promptDouble(player,
                            msgs.raw(player, "trigger.dialog.radius-title"),
                            msgs.raw(player, "trigger.dialog.radius-hint"),
                            td.getRadius(),
                            0.5, 64.0,
                            val -> {
                                td.setRadius(val);
                                plugin.getTriggerManager().save(td);
                                plugin.getTriggerVisualizer().refreshIfActive(player, td.getId());
                                player.sendActionBar(TextUtil.parse(
                                        msgs.raw(player, "trigger.actionbar.radius", "radius", td.getRadius())));
                            }, null);
                    return;
                }
                // Otherwise, left-click subtracts one and right-click adds one. A box changes only
                // y2, so its top moves: for example y2 70 becomes 71. Any other shape changes its
                // radius by the same step.
                double delta = isLeft ? -1.0 : 1.0;
                if (td.getShape() == TriggerShape.BOX) {
                    double nextY2 = td.getY2() + delta;
                    td.setBox(td.getWorldName(), td.getX1(), td.getY1(), td.getZ1(),
                            td.getX2(), nextY2, td.getZ2());
                    player.sendActionBar(TextUtil.parse(
                            msgs.raw(player, "trigger.actionbar.box-height", "y2", (int) nextY2)));
                } else {
                    td.setRadius(td.getRadius() + delta);
                    player.sendActionBar(TextUtil.parse(
                            msgs.raw(player, "trigger.actionbar.radius", "radius", td.getRadius())));
                }
                // The lower pitch on left-click marks a decrease and the higher pitch an increase.
                SoundUtil.play(player, "UI_BUTTON_CLICK", 0.5f, isLeft ? 0.9f : 1.2f);
                plugin.getTriggerManager().save(td);
                plugin.getTriggerVisualizer().refreshIfActive(player, td.getId());
            }
            case TOOL_VISUALIZE -> plugin.getTriggerVisualizer().toggle(player, td.getId());
            case TOOL_SHAPE -> {
                Messages msgs = plugin.getMessages();
                if (isLeft) {
                    // Left-click cycles to the next shape but keeps the stored box and centre
                    // values.
                    td.setShape(td.getShape().next());
                    player.sendActionBar(TextUtil.parse(msgs.raw(player,
                            "trigger.actionbar.shape", "shape", msgs.enumName(player, td.getShape()))));
                } else {
                    // Right-click recentres on the player. A block at (10, 64, -5) gives a box
                    // from (8, 64, -7) to (12, 67, -3), which is five blocks wide and four high.
                    // Other shapes take the player's exact double position.
                    Location l = player.getLocation();
                    if (td.getShape() == TriggerShape.BOX) {
                        td.setBox(l.getWorld().getName(),
                                l.getBlockX() - 2, l.getBlockY(), l.getBlockZ() - 2,
                                l.getBlockX() + 2, l.getBlockY() + 3, l.getBlockZ() + 2);
                    } else {
                        td.setCenter(l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
                    }
                    player.sendActionBar(TextUtil.parse(msgs.raw(player, "trigger.actionbar.center-moved")));
                }
                SoundUtil.play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.6f, 1.2f);
                plugin.getTriggerManager().save(td);
                plugin.getTriggerVisualizer().refreshIfActive(player, td.getId());
            }
            case TOOL_TEST -> {
                // Fires the trigger for the admin and reports it on the action bar; geometry is
                // not changed or saved.
                plugin.getTriggerManager().testFireForAdmin(player, td);
                player.sendActionBar(TextUtil.parse(
                        plugin.getMessages().raw(player, "trigger.actionbar.test-fired", "id", td.getId())));
            }
            case TOOL_MENU -> new TriggerEditMenu(plugin, player, td).open();
            case TOOL_CONFIRM -> openConfirmDialog(player, td);
            // Any other action, including null, is handled as bound selection.
            default -> handleSelectBounds(player, td, blockLoc, isLeft);
        }
    }

    /**
     * Unlike handleToolUse, an unknown trigger id is ignored silently and the inventory is left
     * unchanged.
     */
    public void handleWandClick(Player player, String triggerId, Location blockLoc, boolean isLeft) {
        TriggerData td = plugin.getTriggerManager().get(triggerId);
        if (td != null) {
            handleSelectBounds(player, td, blockLoc, isLeft);
        }
    }

    /**
     * The world of the clicked block is written into the trigger on every click, so both corners
     * always end up in that block's world.
     */
    private void handleSelectBounds(Player player, TriggerData td, Location blockLoc, boolean isLeft) {
        String world = blockLoc.getWorld().getName();
        if (td.getShape() == TriggerShape.BOX) {
            // Left-click moves corner one and keeps corner two. Only right-click, which sets
            // corner two, opens the confirm dialog.
            if (isLeft) {
                td.setBox(world, blockLoc.getBlockX(), blockLoc.getBlockY(), blockLoc.getBlockZ(),
                        td.getX2(), td.getY2(), td.getZ2());
                plugin.getTriggerManager().save(td);
                plugin.getTriggerVisualizer().refreshIfActive(player, td.getId());
                SoundUtil.play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.5f, 1.1f);
                player.sendActionBar(TextUtil.parse(plugin.getMessages().raw(player, "trigger.actionbar.corner1-set")));
            } else {
                td.setBox(world, td.getX1(), td.getY1(), td.getZ1(),
                        blockLoc.getBlockX(), blockLoc.getBlockY(), blockLoc.getBlockZ());
                plugin.getTriggerManager().save(td);
                plugin.getTriggerVisualizer().refreshIfActive(player, td.getId());
                SoundUtil.play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.6f, 1.4f);
                openConfirmDialog(player, td);
            }
        } else {
            // The centre goes to the middle of the clicked block's top face: block (3, 60, 7)
            // gives (3.5, 61.0, 7.5).
            td.setCenter(world, blockLoc.getBlockX() + 0.5, blockLoc.getBlockY() + 1.0, blockLoc.getBlockZ() + 0.5);
            plugin.getTriggerManager().save(td);
            plugin.getTriggerVisualizer().refreshIfActive(player, td.getId());
            SoundUtil.play(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 0.6f, 1.3f);
            openConfirmDialog(player, td);
        }
    }

    /**
     * Shows three single-use buttons in one column: confirm, continue and cancel. Escape closes
     * the dialog, and it does not pause the game.
     */
    public void openConfirmDialog(Player player, TriggerData td) {
        Messages msgs = plugin.getMessages();

        ActionButton confirmBtn = ActionButton.builder(TextUtil.parse(msgs.raw(player,
                        "trigger.confirm-dialog.confirm-btn")))
                .width(240)
                .action(DialogAction.customClick((view, audience) -> org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    // The inventory is restored before the edit menu opens, so the menu opens over
                    // the player's own items rather than the toolkit.
                    restoreInventory(player);
                    plugin.getTriggerManager().save(td);
                    msgs.send(player, "trigger.confirm-dialog.saved", "id", td.getId());
                    new TriggerEditMenu(plugin, player, td).open();
                }), ClickCallback.Options.builder().uses(1).build()))
                .build();

        // Its callback does nothing, so the session, the toolkit and the visualizer all stay as
        // they are.
        ActionButton continueBtn = ActionButton.builder(TextUtil.parse(msgs.raw(player,
                        "trigger.confirm-dialog.continue-btn")))
                .width(240)
                .action(DialogAction.customClick((view, audience) -> {
                }, ClickCallback.Options.builder().uses(1).build()))
                .build();

        ActionButton cancelBtn = ActionButton.builder(TextUtil.parse(msgs.raw(player,
                        "trigger.confirm-dialog.cancel-btn")))
                .width(240)
                .action(DialogAction.customClick((view, audience) -> org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    // The rollback applies only if the session's snapshot belongs to this trigger,
                    // because the session may have been re-entered for another trigger after the
                    // dialog was shown.
                    EditorSession session = sessions.get(player.getUniqueId());
                    if (session != null && session.snapshot != null
                            && session.snapshot.triggerId().equals(td.getId())) {
                        session.snapshot.restore(td);
                        plugin.getTriggerManager().save(td);
                    }
                    // Restoring the inventory removes the session, so this must come after the
                    // snapshot lookup above.
                    restoreInventory(player);
                    plugin.getTriggerVisualizer().stop(player.getUniqueId());
                    msgs.send(player, "trigger.confirm-dialog.cancelled");
                }), ClickCallback.Options.builder().uses(1).build()))
                .build();

        String shapeLabel = msgs.enumName(player, td.getShape());
        String coordsLabel = td.formatCoords(msgs.enumName(player, TriggerShape.FIRST_JOIN));

        Dialog dialog = Dialog.create(b -> b.empty()
                .base(DialogBase.builder(TextUtil.parse(msgs.raw(player,
                                "trigger.confirm-dialog.title", "id", td.getId())))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .body(List.of(DialogBody.plainMessage(
                                TextUtil.parse(msgs.raw(player, "trigger.confirm-dialog.body",
                                        "shape", shapeLabel, "coords", coordsLabel)),
                                300)))
                        .build())
                .type(DialogType.multiAction(List.of(confirmBtn, continueBtn, cancelBtn))
                        .columns(1)
                        .build()));

        player.showDialog(dialog);
    }

    /**
     * Same as restoreInventory; it only forwards the call.
     */
    public void clearPlayer(Player player) {
        restoreInventory(player);
    }
}
