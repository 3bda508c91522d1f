/*
 * Acts as the main editing hub for one ambient NPC group in a five-row menu. Its buttons do one of
 * two things. Some open the sub-menus for instances, mob, equipment, monologues, combat and loot,
 * each receiving this same group object. The others edit a setting directly, choosing the action
 * by click type. Toggles change the group and redraw. Text and number prompts go through the
 * dialog input service and reopen this menu on confirm or cancel. Every change is saved through
 * the ambient NPC manager. Name, skins, pose, scale and glowing changes also respawn the group,
 * while movement and look-at-player changes only save. The menu also offers group-wide respawn,
 * kill and delete, and a way back to the group list.
 */
package ru.aldaro.ambient.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class AmbientGroupEditMenu extends BaseMenu {

    /**
     * The group shown and edited. Sub-menus get this same instance, so whatever they save appears
     * in this menu's lore the next time it is built.
     */
    private final AmbientGroup group;

    public AmbientGroupEditMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 5, plugin.getMessages().raw(player, "ambient.gui.edit.title", "id", group.getId()));
        this.group = group;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Closes the inventory first, then hands the player the brush for this group, so the
        // player is back in the world holding it.
        setButton(10, TextUtil.item(Material.AMETHYST_SHARD, tr("ambient.gui.edit.brush-title"),
                trList("ambient.gui.edit.brush-lore")), e -> {
            player.closeInventory();
            plugin.getAmbientBrushManager().giveBrush(player, group);
        });

        // The count in the title is the size of the group's spawns list, taken when the menu is
        // built.
        setButton(11, TextUtil.item(Material.COMPASS, tr("ambient.gui.edit.instances-title", "count", group.getSpawns().size()),
                trList("ambient.gui.edit.instances-lore")), e ->
                new AmbientInstancesMenu(plugin, player, group).open());

        setButton(12, TextUtil.item(Material.NAME_TAG, tr("ambient.gui.edit.name-title"),
                trList("ambient.gui.edit.name-lore",
                        "name", group.getDisplayName(),
                        "visible", group.isShowName() ? tr("common.yes") : tr("common.no"))), e -> {
            // A right-click flips whether the name is shown, then saves and respawns. Any other
            // click opens a text prompt prefilled with the current display name. On confirm, the
            // prompt sets the name, saves, respawns and reopens the menu.
            if (e.isRightClick()) {
                group.setShowName(!group.isShowName());
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                redraw();
            } else {
                plugin.getDialogInputService().promptText(player,
                        tr("ambient.gui.edit.name-dialog-title"),
                        tr("ambient.gui.edit.name-dialog-hint"),
                        tr("ambient.gui.edit.name-dialog-label"),
                        group.getDisplayName(),
                        val -> { group.setDisplayName(val); plugin.getAmbientNpcManager().save(group);
                            plugin.getAmbientNpcManager().respawnGroup(group.getId()); open(); },
                        () -> open());
            }
        });

        // The lore joins the skin nicknames with a comma and a space, or shows the default text
        // when the list is empty.
        setButton(13, TextUtil.item(Material.PLAYER_HEAD, tr("ambient.gui.edit.skins-title", "count", group.getSkinNicks().size()),
                trList("ambient.gui.edit.skins-lore",
                        "nicks", group.getSkinNicks().isEmpty()
                                ? tr("ambient.gui.edit.skins-default")
                                : String.join(", ", group.getSkinNicks()))), e -> {
            // A right-click clears every nickname. This gives the same result as confirming the
            // prompt below with nothing but separators or spaces.
            if (e.isRightClick()) {
                group.getSkinNicks().clear();
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                redraw();
            } else {
                plugin.getDialogInputService().promptText(player,
                        tr("ambient.gui.edit.skins-dialog-title"),
                        tr("ambient.gui.edit.skins-dialog-hint"),
                        tr("ambient.gui.edit.skins-dialog-label"),
                        String.join(", ", group.getSkinNicks()), 512,
                        val -> {
                            // Splits the input on commas or semicolons, trims each part and drops
                            // the empty ones. For example, "Steve; Alex,, " splits into "Steve", "
                            // Alex", "" and " ", which become the list Steve, Alex. Because the
                            // prompt is prefilled with the same comma-joined form, confirming it
                            // unchanged keeps the list as it was.
                            List<String> parsed = new ArrayList<>();
                            for (String part : val.split("[,;]")) {
                                String clean = part.trim();
                                if (!clean.isEmpty()) parsed.add(clean);
                            }
                            group.setSkinNicks(parsed);
                            plugin.getAmbientNpcManager().save(group);
                            plugin.getAmbientNpcManager().respawnGroup(group.getId());
                            open();
                        }, () -> open());
            }
        });

        // The lore shows the entity type's enum name and the baby flag. Any click opens the mob
        // menu for this group.
        setButton(14, TextUtil.item(Material.ZOMBIE_HEAD, tr("ambient.gui.edit.mob-title"),
                trList("ambient.gui.edit.mob-lore",
                        "type", group.getEntityType().name(),
                        "baby", group.isBaby() ? tr("common.yes") : tr("common.no"))), e ->
                new AmbientMobMenu(plugin, player, group).open());

        setButton(15, TextUtil.item(Material.DIAMOND_CHESTPLATE, tr("ambient.gui.edit.equipment-title"),
                trList("ambient.gui.edit.equipment-lore")), e ->
                new AmbientEquipmentMenu(plugin, player, group).open());

        setButton(16, TextUtil.item(Material.FEATHER, tr("ambient.gui.edit.pose-title"),
                trList("ambient.gui.edit.pose-lore",
                        "pose", trEnum(group.getPose()),
                        "scale", group.getScale(),
                        "glowing", group.isGlowing() ? tr("common.yes") : tr("common.no"),
                        "look", group.isLookAtPlayer() ? tr("common.yes") : tr("common.no"))), e -> {
            // One button carries four actions, chosen by click type. Shift+right is tested first,
            // because that click would also match the shift-only and right-only checks.
            // Shift+right flips look-at-player and only saves. Any other shift-click flips glowing
            // and respawns. A plain right-click prompts for a scale from 0.2 to 4.0 and respawns
            // on confirm. Every other click cycles the pose through next() and respawns.
            if (e.isShiftClick() && e.isRightClick()) {
                group.setLookAtPlayer(!group.isLookAtPlayer());
                plugin.getAmbientNpcManager().save(group);
                redraw();
            } else if (e.isShiftClick()) {
                group.setGlowing(!group.isGlowing());
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                redraw();
            } else if (e.isRightClick()) {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.edit.scale-dialog-title"),
                        tr("ambient.gui.edit.scale-dialog-hint"),
                        group.getScale(), 0.2, 4.0,
                        val -> { group.setScale(val); plugin.getAmbientNpcManager().save(group);
                            plugin.getAmbientNpcManager().respawnGroup(group.getId()); open(); },
                        () -> open());
            } else {
                group.setPose(group.getPose().next());
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                redraw();
            }
        });

        setButton(19, TextUtil.item(Material.LEATHER_BOOTS, tr("ambient.gui.edit.wander-title"),
                trList("ambient.gui.edit.wander-lore",
                        "radius", group.getWanderRadius(),
                        "speed", group.getMoveSpeed())), e -> {
            // A right-click edits the move speed, from 0.2 to 4.0. Any other click edits the
            // wander radius, from 0 to 48. Both only save, without respawning.
            if (e.isRightClick()) {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.edit.speed-dialog-title"),
                        tr("ambient.gui.edit.speed-dialog-hint"),
                        group.getMoveSpeed(), 0.2, 4.0,
                        val -> { group.setMoveSpeed(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.edit.wander-dialog-title"),
                        tr("ambient.gui.edit.wander-dialog-hint"),
                        group.getWanderRadius(), 0, 48,
                        val -> { group.setWanderRadius(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            }
        });

        // The lore shows the monologue count, the interval, the speech radius, and whether scaling
        // monologues by count is enabled. Any click opens the monologues menu.
        setButton(20, TextUtil.item(Material.WRITABLE_BOOK, tr("ambient.gui.edit.monologues-title", "count", group.getMonologues().size()),
                trList("ambient.gui.edit.monologues-lore",
                        "interval", group.getMonologueIntervalSeconds(),
                        "radius", group.getSpeechRadius(),
                        "antispam", group.isScaleMonologuesByCount()
                                ? tr("common.enabled") : tr("common.disabled"))), e ->
                new AmbientMonologuesMenu(plugin, player, group).open());

        // The combat summary nests translations. Killable shows a line that carries the max
        // health, and respawn shows a line that carries the delay. Otherwise the immortal text or
        // the plain "no" text is shown.
        setButton(21, TextUtil.item(Material.IRON_SWORD, tr("ambient.gui.edit.combat-title"),
                trList("ambient.gui.edit.combat-lore",
                        "hostility", trEnum(group.getHostility()),
                        "damage", group.getAttackDamage(),
                        "aggro", group.getAggroRadius(),
                        "killable", group.isKillable()
                                ? tr("ambient.gui.edit.killable-yes", "hp", group.getMaxHealth())
                                : tr("ambient.gui.edit.killable-immortal"),
                        "respawn", group.isCanRespawn()
                                ? tr("ambient.gui.edit.respawn-yes", "delay", group.getRespawnDelaySeconds())
                                : tr("common.no"))), e ->
                new AmbientCombatMenu(plugin, player, group).open());

        // The loot summary shows the number of loot table entries and the XP drop, both taken when
        // the menu is built.
        setButton(22, TextUtil.item(Material.CHEST, tr("ambient.gui.edit.loot-title"),
                trList("ambient.gui.edit.loot-lore",
                        "count", group.getLootTable().size(),
                        "xp", group.getDropXp())), e ->
                new AmbientLootMenu(plugin, player, group).open());

        setButton(24, TextUtil.item(Material.TOTEM_OF_UNDYING, tr("ambient.gui.edit.respawn-all-title"),
                trList("ambient.gui.edit.respawn-all-lore")), e -> {
            // Shift+right kills every NPC in the group. Any other click respawns the group. Each
            // action tells the player the group id in chat.
            if (e.isShiftClick() && e.isRightClick()) {
                plugin.getAmbientNpcManager().killAllInGroup(group.getId());
                plugin.getMessages().send(player, "command.ambient.killed", "id", group.getId());
            } else {
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                plugin.getMessages().send(player, "command.ambient.respawned", "id", group.getId());
            }
        });

        setButton(25, TextUtil.item(Material.BARRIER, tr("ambient.gui.edit.delete-title"),
                trList("ambient.gui.edit.delete-lore")), e -> {
            // Deleting requires a shift-click. A plain click only sends the confirmation hint and
            // leaves the group untouched. After deletion, the id is still read from the local
            // group object for the message, and the list menu opens because this group no longer
            // exists.
            if (!e.isShiftClick()) {
                plugin.getMessages().send(player, "ambient.gui.edit.delete-confirm");
                return;
            }
            plugin.getAmbientNpcManager().delete(group.getId());
            plugin.getMessages().send(player, "command.ambient.deleted", "id", group.getId());
            new AmbientGroupListMenu(plugin, player).open();
        });

        // Opens a new group list menu. Changes are already saved by each handler, so nothing more
        // is written on the way back.
        setButton(40, TextUtil.item(Material.ARROW, tr("ambient.gui.edit.back-to-list")), e ->
                new AmbientGroupListMenu(plugin, player).open());
    }
}
