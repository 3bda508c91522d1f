/*
 * Builds the menu for editing one objective of a quest: its type, target, amount, description and,
 * for the reach_location type only, a stored position and radius. The registry handler for the
 * objective's type id supplies the icon, localized name, description and target hint, with plain
 * fallbacks when no handler is found. Every change is made on the objective in place and then the
 * owning quest is saved, which is why the menu keeps both. Dialog edits return here with open(),
 * in-place clicks use redraw(), and the back button builds a new QuestEditMenu for the same quest.
 */
package ru.aldaro.quest.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.objectives.BuiltInObjectives;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;
import ru.aldaro.quest.objectives.QuestObjectiveRegistry;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

public final class QuestObjectiveEditMenu extends BaseMenu {

    private final Quest quest;
    private final QuestObjective objective;

    public QuestObjectiveEditMenu(AldaRoPlugin plugin, Player player, Quest quest, QuestObjective objective) {
        // The title shows the objective's own id, not the quest id.
        super(plugin, player, 4, plugin.getMessages().raw(player, "quest.gui.objective.title", "id", objective.getId()));
        this.quest = quest;
        this.objective = objective;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // A null handler means the type id is not registered; every value below then falls back to
        // the raw id, an empty description, the default hint and a paper icon.
        QuestObjectiveHandler handler = plugin.getQuestManager().getRegistry().get(objective.getTypeId());
        String typeName = handler != null
                ? QuestObjectiveRegistry.localizedName(plugin.getMessages(), player, handler.getType()) : objective.getTypeId();
        String typeDesc = handler != null
                ? QuestObjectiveRegistry.localizedDescription(plugin.getMessages(), player, handler.getType()) : "";
        String hint = handler != null
                ? QuestObjectiveRegistry.localizedHint(plugin.getMessages(), player, handler.getType())
                : tr("quest.gui.objective.default-hint");
        Material icon = handler != null ? handler.getType().icon() : Material.PAPER;
        List<String> typeLore = new ArrayList<>();
        typeLore.add(tr("quest.gui.objective.type-id", "id", objective.getTypeId()));
        // The description line is added only when it is non-empty, so an unknown type shows just
        // the id line and the click line.
        if (!typeDesc.isEmpty()) typeLore.add("<gray>" + typeDesc);
        typeLore.add(tr("quest.gui.objective.type-click"));
        // Clicking cycles to the next registered objective type
        setButton(10, TextUtil.item(icon, tr("quest.gui.objective.type-title", "type", typeName), typeLore),
                e -> {
                    // Each click asks the registry for the id after the current one, so repeated
                    // clicks step through the registered types; target and amount are left
                    // unchanged.
                    objective.setTypeId(plugin.getQuestManager().getRegistry().nextId(objective.getTypeId()));
                    plugin.getQuestManager().save(quest);
                    redraw();
                });

        // The same type-specific hint is shown in the lore and, in gray, as the dialog hint.
        setButton(11, TextUtil.item(Material.NAME_TAG,
                tr("quest.gui.objective.target-title", "target",
                        objective.getTarget().isEmpty() ? tr("common.not-set") : objective.getTarget()),
                trList("quest.gui.objective.target-lore", "hint", hint)),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.objective.target-dialog-title"), "<gray>" + hint,
                        tr("quest.gui.objective.target-dialog-label"), objective.getTarget(),
                        val -> {
                            // The target is trimmed, so whitespace-only input ends up empty and is
                            // shown as not set.
                            objective.setTarget(val.trim());
                            plugin.getQuestManager().save(quest);
                            open();
                        }, this::open));

        // Right click steps the amount (shift to decrease), left click opens a dialog
        setButton(12, TextUtil.item(Material.REPEATER,
                tr("quest.gui.objective.amount-title", "amount", String.valueOf(objective.getAmount())),
                tr("quest.gui.objective.amount-lore")),
                e -> {
                    if (e.isRightClick()) {
                        // Shift plus right click subtracts one and a plain right click adds one,
                        // never going below 1: an amount of 1 with shift gives max(1, 0) = 1,
                        // while 5 without shift gives 6.
                        objective.setAmount(Math.max(1, objective.getAmount() + (e.isShiftClick() ? -1 : 1)));
                        plugin.getQuestManager().save(quest);
                        redraw();
                    } else {
                        // The dialog accepts 1 to 10,000 and starts from the current amount.
                        plugin.getDialogInputService().promptInt(player,
                                tr("quest.gui.objective.amount-dialog-title"), tr("quest.gui.objective.amount-dialog-hint"),
                                objective.getAmount(), 1, 10_000,
                                val -> {
                                    objective.setAmount(val);
                                    plugin.getQuestManager().save(quest);
                                    open();
                                }, this::open);
                    }
                });

        setButton(13, TextUtil.item(Material.PAPER,
                tr("quest.gui.objective.desc-title"),
                trList("quest.gui.objective.desc-lore",
                        "desc", objective.getDescription().isEmpty() ? tr("quest.gui.objective.desc-auto") : objective.getDescription())),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.objective.desc-dialog-title"), tr("quest.gui.objective.desc-dialog-hint"),
                        tr("quest.gui.objective.desc-dialog-label"), objective.getDescription(),
                        val -> {
                            // The description is stored untrimmed; when it is empty the lore shows
                            // the automatic-description text instead.
                            objective.setDescription(val);
                            plugin.getQuestManager().save(quest);
                            open();
                        }, this::open));

        // The location button exists only for this type id; switching to another type hides it but
        // does not clear the stored location or radius.
        if (BuiltInObjectives.REACH_LOCATION.equals(objective.getTypeId())) {
            // Left click stores the player's position, right click edits the radius
            setButton(15, TextUtil.item(Material.COMPASS, tr("quest.gui.objective.location-title"),
                    trList("quest.gui.objective.location-lore",
                            "coords", LocationCodec.formatShort(objective.getLocation(), tr("common.not-set")),
                            "radius", String.valueOf(objective.getRadius()))),
                    e -> {
                        if (e.isRightClick()) {
                            // The radius dialog accepts 1.0 to 64.0 and starts from the current
                            // radius.
                            plugin.getDialogInputService().promptDouble(player,
                                    tr("quest.gui.objective.radius-dialog-title"), tr("quest.gui.objective.radius-dialog-hint"),
                                    objective.getRadius(), 1.0, 64.0,
                                    val -> {
                                        objective.setRadius(val);
                                        plugin.getQuestManager().save(quest);
                                        open();
                                    }, this::open);
                        } else {
                            // Stores a clone of the player's current location, so the objective
                            // does not share that Location instance.
                            objective.setLocation(player.getLocation().clone());
                            plugin.getQuestManager().save(quest);
                            redraw();
                        }
                    });
        }

        // Returns through a new QuestEditMenu, so the quest menu is built again and shows the
        // changed objective.
        setButton(31, TextUtil.item(Material.ARROW, tr("quest.gui.objective.back-to-quest")),
                e -> new QuestEditMenu(plugin, player, quest).open());
    }
}
