/*
 * Builds the chest menu an admin uses to edit one quest: its name, description, chain links,
 * repeat and cooldown, cutscenes, rewards, deletion and its list of objectives. Every handler
 * changes the Quest object it was given and then passes that quest to the quest manager's save
 * before the view is refreshed. Text and number edits go through the dialog input service, whose
 * accept callback stores the value and whose cancel callback (this::open) returns to this menu.
 * Chain, reward and objective editing are handed to QuestChainMenu, QuestRewardsMenu and
 * QuestObjectiveEditMenu, each built with the same quest.
 */
package ru.aldaro.quest.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;
import ru.aldaro.quest.objectives.QuestObjectiveRegistry;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.ui.PickerMenus;
import ru.aldaro.util.TextUtil;

public final class QuestEditMenu extends BaseMenu {

    /**
     * Shared by every click handler below, which change it directly instead of working on a copy.
     */
    private final Quest quest;

    public QuestEditMenu(AldaRoPlugin plugin, Player player, Quest quest) {
        // The title comes from a message key with the quest id filled in; the 6 passed to BaseMenu
        // must leave room for slot 49, the highest one used here.
        super(plugin, player, 6, plugin.getMessages().raw(player, "quest.gui.edit.title", "id", quest.getId()));
        this.quest = quest;
    }

    @Override
    protected void build() {
        // The border is drawn first so the buttons set afterwards replace the pane in those slots.
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // The name dialog starts from the current display name and gets no length argument, unlike
        // the description dialog below, which passes 512.
        setButton(10, TextUtil.item(Material.NAME_TAG,
                tr("quest.gui.edit.name-title", "name", quest.getDisplayName()),
                tr("quest.gui.edit.click-change")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.edit.name-dialog-title"), tr("quest.gui.edit.name-dialog-hint"),
                        tr("quest.gui.edit.name-dialog-label"), quest.getDisplayName(),
                        val -> { quest.setDisplayName(val); plugin.getQuestManager().save(quest); open(); },
                        this::open));

        setButton(11, TextUtil.item(Material.PAPER,
                tr("quest.gui.edit.desc-title"),
                trList("quest.gui.edit.desc-lore", "desc", quest.getDescription())),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.edit.desc-dialog-title"), tr("quest.gui.edit.desc-dialog-hint"),
                        tr("quest.gui.edit.desc-dialog-label"), quest.getDescription(), 512,
                        val -> { quest.setDescription(val); plugin.getQuestManager().save(quest); open(); },
                        this::open));

        // Empty prerequisite or next ids are shown as the common "none" text; the links themselves
        // are only edited in QuestChainMenu.
        setButton(12, TextUtil.item(Material.IRON_CHAIN,
                tr("quest.gui.edit.chain-title"),
                trList("quest.gui.edit.chain-lore",
                        "prev", quest.getPrerequisiteQuestId().isEmpty() ? tr("common.none") : quest.getPrerequisiteQuestId(),
                        "next", quest.getNextQuestId().isEmpty() ? tr("common.none") : quest.getNextQuestId(),
                        "autostart", quest.isAutoStartNextQuest() ? tr("common.yes") : tr("common.no"))),
                e -> new QuestChainMenu(plugin, player, quest).open());

        // Left click toggles repeatable, right click edits the cooldown
        setButton(13, TextUtil.item(quest.isRepeatable() ? Material.LIME_DYE : Material.GRAY_DYE,
                tr("quest.gui.edit.repeatable-title", "state", quest.isRepeatable() ? tr("common.yes") : tr("common.no")),
                trList("quest.gui.edit.repeatable-lore",
                        "cooldown", plugin.getMessages().formatDuration(player, quest.getCooldownSeconds()))),
                e -> {
                    // The cooldown dialog takes whole seconds from 0 to 2,592,000 (30 × 86,400,
                    // that is 30 days) and starts from getCooldownSeconds() narrowed to int.
                    if (e.isRightClick()) {
                        plugin.getDialogInputService().promptInt(player,
                                tr("quest.gui.edit.cooldown-dialog-title"), tr("quest.gui.edit.cooldown-dialog-hint"),
                                (int) quest.getCooldownSeconds(), 0, 2_592_000,
                                val -> {
                                    quest.setCooldownSeconds(val);
                                    plugin.getQuestManager().save(quest);
                                    open();
                                }, this::open);
                    } else {
                        // A left click only flips the flag and redraws, so the cooldown value is
                        // kept even while the quest is not repeatable.
                        quest.setRepeatable(!quest.isRepeatable());
                        plugin.getQuestManager().save(quest);
                        redraw();
                    }
                });

        // Left click picks the accept cutscene, right click the completion cutscene
        setButton(14, TextUtil.item(Material.FILLED_MAP,
                tr("quest.gui.edit.cutscenes-title"),
                trList("quest.gui.edit.cutscenes-lore",
                        "accept", quest.getAcceptCutsceneId().isEmpty() ? tr("common.none") : quest.getAcceptCutsceneId(),
                        "complete", quest.getCompleteCutsceneId().isEmpty() ? tr("common.none") : quest.getCompleteCutsceneId())),
                e -> {
                    // The side is read from the click before the picker opens, because the picker
                    // callback runs later; a right click sets the completion cutscene and any
                    // other click sets the accept cutscene.
                    boolean onComplete = e.isRightClick();
                    PickerMenus.pickCutscene(plugin, player,
                            val -> {
                                // The picked id is trimmed before it is stored, so the isEmpty()
                                // checks in the lore treat a whitespace-only id as none.
                                if (onComplete) quest.setCompleteCutsceneId(val.trim());
                                else quest.setAcceptCutsceneId(val.trim());
                                plugin.getQuestManager().save(quest);
                                open();
                            }, this::open);
                });

        // The lore shows only a summary (xp, money and the size of the item list); the values are
        // edited in QuestRewardsMenu.
        setButton(15, TextUtil.item(Material.GOLD_INGOT,
                tr("quest.gui.edit.rewards-title"),
                trList("quest.gui.edit.rewards-lore",
                        "xp", String.valueOf(quest.getReward().getXp()),
                        "money", String.valueOf(quest.getReward().getMoney()),
                        "items", String.valueOf(quest.getReward().getItems().size()))),
                e -> new QuestRewardsMenu(plugin, player, quest).open());

        // Deletion requires a shift click as confirmation
        setButton(16, TextUtil.item(Material.TNT,
                tr("quest.gui.edit.delete-title"), tr("quest.gui.edit.delete-lore")),
                e -> {
                    // Only a shift click deletes; a plain click just sends a hint message, so one
                    // stray click cannot remove the quest.
                    if (e.isShiftClick()) {
                        plugin.getQuestManager().delete(quest.getId());
                        // The id is read from the quest object, which is still held here after the
                        // manager has deleted it by id.
                        plugin.getMessages().send(player, "quest.deleted", Map.of("id", quest.getId()));
                        new QuestAdminListMenu(plugin, player).open();
                    } else {
                        plugin.getMessages().send(player, "quest.gui.edit.delete-confirm-hint");
                    }
                });

        // Fourteen slots, two rows of seven inside the border; with 16 objectives only the first
        // 14 get a button, labelled 1 to 14.
        int[] objSlots = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
        List<QuestObjective> objs = quest.getObjectives();
        for (int i = 0; i < objSlots.length && i < objs.size(); i++) {
            // Copies the loop index into an effectively final variable so the click lambda can use
            // it.
            final int idx = i;
            QuestObjective obj = objs.get(i);
            QuestObjectiveHandler handler = plugin.getQuestManager().getRegistry().get(obj.getTypeId());
            // If no handler is registered for the type id, the button falls back to a paper icon
            // and shows the raw type id as its label.
            Material icon = handler != null ? handler.getType().icon() : Material.PAPER;
            String typeLabel = handler != null
                    ? QuestObjectiveRegistry.localizedName(plugin.getMessages(), player, handler.getType()) : obj.getTypeId();
            setButton(objSlots[i], TextUtil.item(icon,
                            tr("quest.gui.edit.obj-title", "index", String.valueOf(i + 1), "type", typeLabel),
                            trList("quest.gui.edit.obj-lore",
                                    "target", obj.getTarget().isEmpty() ? tr("common.not-set") : obj.getTarget(),
                                    "amount", String.valueOf(obj.getAmount()),
                                    "desc", obj.getDescription().isEmpty() ? tr("quest.gui.edit.obj-desc-auto") : obj.getDescription())),
                    e -> {
                        // Shift + right click removes the objective, any other click opens its editor
                        if (e.isShiftClick() && e.isRightClick()) {
                            // Removes by the index the button was built with, then saves and
                            // redraws so the remaining buttons are built again from the list.
                            objs.remove(idx);
                            plugin.getQuestManager().save(quest);
                            redraw();
                        } else {
                            // Any click other than shift plus right click opens the editor for
                            // this objective.
                            new QuestObjectiveEditMenu(plugin, player, quest, obj).open();
                        }
                    });
        }

        setButton(48, TextUtil.item(Material.EMERALD,
                tr("quest.gui.edit.add-obj-title")),
                e -> {
                    // The new id takes the first number from the list size + 1 upward that no
                    // objective of the quest uses: with 3 objectives it is obj_4 unless that id is
                    // taken. The objective is added and saved before its editor opens.
                    List<String> used = objs.stream().map(QuestObjective::getId).toList();
                    int n = objs.size() + 1;
                    while (used.contains("obj_" + n)) n++;
                    String objId = "obj_" + n;
                    QuestObjective obj = new QuestObjective(objId);
                    objs.add(obj);
                    plugin.getQuestManager().save(quest);
                    new QuestObjectiveEditMenu(plugin, player, quest, obj).open();
                });
        // Returns to the quest list without saving, since every change above has already been
        // saved when it was made.
        setButton(49, TextUtil.item(Material.ARROW, tr("quest.gui.edit.back-to-list")),
                e -> new QuestAdminListMenu(plugin, player).open());
    }
}
