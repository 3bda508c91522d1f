/*
 * Builds the main editor for a single NPC. Most buttons summarise a setting in their lore and open
 * a sub-menu (appearance, equipment, movement, click bindings, entity type), passing along the
 * same NpcData. The others act directly: move or teleport, clone, align, respawn or remove the
 * live entity, and delete. Changes to location are saved and followed by a respawn so the live
 * entity matches. The back and delete buttons open a new browser, which resets its search, filter
 * and page.
 */
package ru.aldaro.npc.gui;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class NpcEditMenu extends BaseMenu {

    /**
     * This instance is shared with every sub-menu opened from here, so their edits show up when
     * the player returns.
     */
    private final NpcData npc;

    public NpcEditMenu(AldaRoPlugin plugin, Player player, NpcData npc) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "npc.edit.title", "id", npc.getId()));
        this.npc = npc;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        String none = tr("common.none");
        // Slots 10 to 16 and 21 to 23 lie inside the border of the four-row menu.
        setButton(10, TextUtil.item(Material.PLAYER_HEAD, tr("npc.edit.appearance.title"),
                        trList("npc.edit.appearance.lore",
                                "skin_source", trEnum(npc.getSkin().getSource()))),
                e -> new NpcAppearanceMenu(plugin, player, npc).open());
        setButton(11, TextUtil.item(Material.DIAMOND_CHESTPLATE, tr("npc.edit.equipment.title"),
                        trList("npc.edit.equipment.lore")),
                e -> new NpcEquipmentMenu(plugin, player, npc).open());
        setButton(12, TextUtil.item(Material.LEATHER_BOOTS, tr("npc.edit.movement.title"),
                        trList("npc.edit.movement.lore",
                                "mode", trEnum(npc.getMovementMode()),
                                "waypoints", npc.getWaypoints().size(),
                                "speed", npc.getMoveSpeed())),
                e -> new NpcMovementMenu(plugin, player, npc).open());
        setButton(13, TextUtil.item(Material.WRITABLE_BOOK, tr("npc.edit.bindings.title"),
                        trList("npc.edit.bindings.lore",
                                "dialogue", npc.getClickBinding().getDialogueId().isEmpty() ? none : npc.getClickBinding().getDialogueId(),
                                "quest", npc.getClickBinding().getQuestId().isEmpty() ? none : npc.getClickBinding().getQuestId(),
                                "cutscene", npc.getClickBinding().getCutsceneId().isEmpty() ? none : npc.getClickBinding().getCutsceneId())),
                e -> new NpcBindingsMenu(plugin, player, npc).open());
        setButton(14, TextUtil.item(Material.ZOMBIE_HEAD, tr("npc.edit.entity-type.title"),
                        trList("npc.edit.entity-type.lore", "type", npc.getEntityType().name())),
                e -> new NpcEntityTypeMenu(plugin, player, npc).open());
        setButton(15, TextUtil.item(Material.ENDER_PEARL, tr("npc.edit.teleport.title"),
                        trList("npc.edit.teleport.lore",
                                "location", LocationCodec.formatShort(npc.getLocation(), tr("common.not-set")))),
                e -> {
                    // A right click teleports the player to the NPC's current location, and only
                    // does so if the NPC has a stored location. A left click instead moves the NPC
                    // to a copy of the player's position, saves it, respawns it and redraws, so
                    // the lore shows the new location.
                    if (e.isRightClick()) {
                        if (npc.getLocation() != null) {
                            player.closeInventory();
                            player.teleport(plugin.getNpcManager().getCurrentLocation(npc.getId()));
                            plugin.getMessages().send(player, "npc.teleported", Map.of("id", npc.getId()));
                        }
                    } else {
                        npc.setLocation(player.getLocation().clone());
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().respawn(npc);
                        plugin.getMessages().send(player, "npc.moved-here", Map.of("id", npc.getId()));
                        redraw();
                    }
                });
        setButton(16, TextUtil.item(Material.PAPER, tr("npc.edit.clone.title"),
                        trList("npc.edit.clone.lore")),
                e -> plugin.getDialogInputService().promptText(
                        player,
                        tr("npc.edit.clone.dialog-title"),
                        tr("npc.edit.clone.dialog-hint"),
                        tr("npc.edit.clone.dialog-label"),
                        npc.getId() + "_copy",
                        newId -> {
                            String clean = newId.trim();
                            // An invalid id and an id that already exists both produce the same
                            // "invalid-id" message here. The copy takes the player's current
                            // location, and it is saved and spawned before the editor switches to
                            // it.
                            if (TextUtil.isValidId(clean) && !plugin.getNpcManager().exists(clean)) {
                                NpcData copy = npc.copyAs(clean, player.getLocation().clone());
                                plugin.getNpcManager().save(copy);
                                plugin.getNpcManager().spawn(copy);
                                plugin.getMessages().send(player, "npc.cloned",
                                        Map.of("source", npc.getId(), "target", clean));
                                new NpcEditMenu(plugin, player, copy).open();
                            } else {
                                plugin.getMessages().send(player, "invalid-id");
                                open();
                            }
                        },
                        this::open));
        setButton(21, TextUtil.item(Material.COMPASS, tr("npc.edit.align.title"),
                        trList("npc.edit.align.lore")),
                e -> {
                    // A right click aligns the rotation and a left click centres the NPC on its
                    // block. Both then redraw, because the teleport button's lore shows the
                    // location.
                    if (e.isRightClick()) {
                        plugin.getNpcManager().alignRotation45(npc);
                        plugin.getMessages().send(player, "npc.edit.aligned-yaw");
                    } else {
                        plugin.getNpcManager().alignBlockCenter(npc);
                        plugin.getMessages().send(player, "npc.edit.aligned-center");
                    }
                    redraw();
                });
        setButton(23, TextUtil.item(Material.TOTEM_OF_UNDYING, tr("npc.edit.respawn.title"),
                        trList("npc.edit.respawn.lore")),
                e -> {
                    // Shift-right only removes the live entity, while any other click removes it
                    // and spawns it again. Neither changes the saved data, so no redraw follows.
                    if (e.isShiftClick() && e.isRightClick()) {
                        plugin.getNpcManager().forceKillOnly(npc.getId());
                        plugin.getMessages().send(player, "npc.edit.entity-removed", "id", npc.getId());
                    } else {
                        plugin.getNpcManager().forceKillAndRespawn(npc.getId());
                        plugin.getMessages().send(player, "npc.edit.respawned", "id", npc.getId());
                    }
                });
        // Deleting requires a shift-click as confirmation
        setButton(22, TextUtil.item(Material.TNT, tr("npc.edit.delete.title"),
                        trList("npc.edit.delete.lore")),
                e -> {
                    // Any click without shift only sends a hint and deletes nothing. After
                    // deletion the id is still read from the in-memory object for the message, and
                    // the editor is replaced by the browser because this NPC no longer exists.
                    if (e.isShiftClick()) {
                        plugin.getNpcManager().delete(npc.getId());
                        plugin.getMessages().send(player, "npc.deleted", Map.of("id", npc.getId()));
                        new NpcBrowserMenu(plugin, player).open();
                    } else {
                        plugin.getMessages().send(player, "npc.edit.delete-confirm-hint");
                    }
                });
        // Returns to a new browser rather than the one this editor was opened from, so the search
        // text, filter and page start over.
        setButton(31, TextUtil.item(Material.ARROW, tr("npc.edit.back-list")),
                e -> new NpcBrowserMenu(plugin, player).open());
    }
}
