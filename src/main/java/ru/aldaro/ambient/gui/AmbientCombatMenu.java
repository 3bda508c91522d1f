/*
 * Builds a four-row chest menu for editing the combat settings of one ambient NPC group:
 * hostility, aggro and leash radii, attack damage and cooldown, health and killability, respawn,
 * and experience drop. Each button's icon text is read from the shared group object. Its click
 * handler changes that same object, persists it through the ambient NPC manager and refreshes the
 * view. Plain toggles call redraw directly. Numeric edits go through the dialog input service and
 * reopen this menu from both the confirm and the cancel callback. Of all these settings, only
 * hostility, max health and killability also respawn the group.
 */
package ru.aldaro.ambient.gui;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class AmbientCombatMenu extends BaseMenu {

    /**
     * The group being edited. Handlers change it in place, and the back button hands this same
     * instance to the group edit menu, so that menu shows the new values without reloading
     * anything.
     */
    private final AmbientGroup group;

    public AmbientCombatMenu(AldaRoPlugin plugin, Player player, AmbientGroup group) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "ambient.gui.combat.title", "id", group.getId()));
        this.group = group;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // The switch expression has no default branch, so it must cover every hostility constant.
        // Adding a constant to that enum breaks compilation here until the constant is given a
        // dye.
        Material modeMat = switch (group.getHostility()) {
            case PASSIVE -> Material.LIME_DYE;
            case NEUTRAL -> Material.YELLOW_DYE;
            case HOSTILE -> Material.RED_DYE;
        };
        setButton(10, TextUtil.item(modeMat, tr("ambient.gui.combat.hostility-title", "mode", trEnum(group.getHostility())),
                trList("ambient.gui.combat.hostility-lore")), e -> {
            // Cycles to the next hostility constant through next(), then saves and respawns the
            // group. The radius, attack and respawn edits below save without respawning.
            group.setHostility(group.getHostility().next());
            plugin.getAmbientNpcManager().save(group);
            plugin.getAmbientNpcManager().respawnGroup(group.getId());
            redraw();
        });

        setButton(11, TextUtil.item(Material.ENDER_EYE, tr("ambient.gui.combat.range-title"),
                trList("ambient.gui.combat.range-lore",
                        "aggro", group.getAggroRadius(),
                        "leash", group.getLeashRadius())), e -> {
            // A right-click edits the leash radius, passing the current value and the limits 4 and
            // 64. Any other click, including left, shift-left or middle, edits the aggro radius
            // with limits 2 and 40. Both confirm callbacks only save and reopen the menu, and
            // cancelling reopens it unchanged.
            if (e.isRightClick()) {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.combat.leash-dialog-title"),
                        tr("ambient.gui.combat.leash-dialog-hint"),
                        group.getLeashRadius(), 4, 64,
                        val -> { group.setLeashRadius(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.combat.aggro-dialog-title"),
                        tr("ambient.gui.combat.aggro-dialog-hint"),
                        group.getAggroRadius(), 2, 40,
                        val -> { group.setAggroRadius(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            }
        });

        setButton(12, TextUtil.item(Material.DIAMOND_SWORD, tr("ambient.gui.combat.attack-title"),
                trList("ambient.gui.combat.attack-lore",
                        "damage", group.getAttackDamage(),
                        "cooldown", group.getAttackCooldownTicks())), e -> {
            // A right-click asks for an integer cooldown in ticks, limited to 5 through 200, which
            // is a quarter second to ten seconds at the game's 20 ticks per second. Other clicks
            // ask for a double damage value from 0 to 100.
            if (e.isRightClick()) {
                plugin.getDialogInputService().promptInt(player,
                        tr("ambient.gui.combat.cooldown-dialog-title"),
                        tr("ambient.gui.combat.cooldown-dialog-hint"),
                        group.getAttackCooldownTicks(), 5, 200,
                        val -> { group.setAttackCooldownTicks(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            } else {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.combat.damage-dialog-title"),
                        tr("ambient.gui.combat.damage-dialog-hint"),
                        group.getAttackDamage(), 0, 100,
                        val -> { group.setAttackDamage(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            }
        });

        setButton(14, TextUtil.item(Material.HEART_OF_THE_SEA, tr("ambient.gui.combat.health-title"),
                trList("ambient.gui.combat.health-lore",
                        "killable", group.isKillable() ? tr("common.yes") : tr("ambient.gui.combat.immortal"),
                        "hp", group.getMaxHealth())), e -> {
            // A right-click prompts for max health (1 to 1000), then saves and respawns on
            // confirm. Any other click flips killability instead. The lore shows the immortal text
            // whenever killable is false, even though the stored health value is kept.
            if (e.isRightClick()) {
                plugin.getDialogInputService().promptDouble(player,
                        tr("ambient.gui.combat.hp-dialog-title"),
                        tr("ambient.gui.combat.hp-dialog-hint"),
                        group.getMaxHealth(), 1, 1000,
                        val -> { group.setMaxHealth(val); plugin.getAmbientNpcManager().save(group);
                            plugin.getAmbientNpcManager().respawnGroup(group.getId()); open(); },
                        () -> open());
            } else {
                // The killable toggle saves and respawns, like the health edit. The respawn toggle
                // and delay below only save.
                group.setKillable(!group.isKillable());
                plugin.getAmbientNpcManager().save(group);
                plugin.getAmbientNpcManager().respawnGroup(group.getId());
                redraw();
            }
        });

        setButton(15, TextUtil.item(Material.TOTEM_OF_UNDYING, tr("ambient.gui.combat.respawn-title"),
                trList("ambient.gui.combat.respawn-lore",
                        "enabled", group.isCanRespawn() ? tr("common.yes") : tr("common.no"),
                        "delay", group.getRespawnDelaySeconds())), e -> {
            // A right-click sets the respawn delay in whole seconds, from 1 up to 3600 (one hour).
            // Any other click flips whether the group's NPCs respawn at all.
            if (e.isRightClick()) {
                plugin.getDialogInputService().promptInt(player,
                        tr("ambient.gui.combat.delay-dialog-title"),
                        tr("ambient.gui.combat.delay-dialog-hint"),
                        group.getRespawnDelaySeconds(), 1, 3600,
                        val -> { group.setRespawnDelaySeconds(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open());
            } else {
                group.setCanRespawn(!group.isCanRespawn());
                plugin.getAmbientNpcManager().save(group);
                redraw();
            }
        });

        // Every click type opens the same XP prompt, limited to 0 through 10000. The icon title
        // embeds the current XP, so it is only up to date after the menu is reopened.
        setButton(16, TextUtil.item(Material.EXPERIENCE_BOTTLE, tr("ambient.gui.combat.xp-title", "xp", group.getDropXp()),
                trList("ambient.gui.combat.xp-lore")), e ->
                plugin.getDialogInputService().promptInt(player,
                        tr("ambient.gui.combat.xp-dialog-title"),
                        tr("ambient.gui.combat.xp-dialog-hint"),
                        group.getDropXp(), 0, 10000,
                        val -> { group.setDropXp(val); plugin.getAmbientNpcManager().save(group); open(); },
                        () -> open()));

        // The back button builds a fresh edit menu, so its lore is computed from the values just
        // changed here.
        setButton(31, TextUtil.item(Material.ARROW, tr("ambient.gui.common.back-to-group")),
                e -> new AmbientGroupEditMenu(plugin, player, group).open());
    }
}
