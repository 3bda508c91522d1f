/*
 * Builds the menu for a quest's rewards: experience, money, console commands and a completion
 * title through dialogs, plus a grid of real item stacks that the admin arranges by hand. Rows 0
 * and 3 hold panes and buttons, while slots 9 to 26 are left as plain inventory slots filled with
 * clones of the stored reward items. Those slots are read back and saved both by the save button
 * and whenever the inventory closes, replacing the whole item list. The two permission overrides
 * return true, as the item grid needs items moved into it.
 */
package ru.aldaro.quest.gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestReward;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.util.TextUtil;

public final class QuestRewardsMenu extends BaseMenu {

    private final Quest quest;

    public QuestRewardsMenu(AldaRoPlugin plugin, Player player, Quest quest) {
        super(plugin, player, 4, plugin.getMessages().raw(player, "quest.gui.rewards.title", "id", quest.getId()));
        this.quest = quest;
    }

    @Override
    public boolean allowBottomInventoryClick() {
        // Returns true for clicks in the player's own inventory, where the items to place in the
        // grid come from.
        return true;
    }

    @Override
    public boolean allowTopInventoryDrag() {
        // Returns true for drags in the top inventory, so stacks can be spread across the item
        // slots.
        return true;
    }

    @Override
    protected void build() {
        // Slots 0-8 and 27-35 get inert panes with no-op handlers; the buttons set later at 1, 3,
        // 5, 7 and 31 replace some of them.
        for (int i = 0; i < 9; i++) setButton(i, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});
        for (int i = 27; i < 36; i++) setButton(i, TextUtil.item(Material.GRAY_STAINED_GLASS_PANE, " "), e -> {});

        QuestReward r = quest.getReward();

        // Experience is taken as a whole number from 0 to 100,000.
        setButton(1, TextUtil.item(Material.EXPERIENCE_BOTTLE,
                tr("quest.gui.rewards.xp-title", "xp", String.valueOf(r.getXp())), tr("quest.gui.rewards.click-change")),
                e -> plugin.getDialogInputService().promptInt(player,
                        tr("quest.gui.rewards.xp-dialog-title"), tr("quest.gui.rewards.xp-dialog-hint"),
                        r.getXp(), 0, 100_000,
                        val -> { r.setXp(val); plugin.getQuestManager().save(quest); open(); }, this::open));

        // Vault availability changes only the lore text; the money value from 0 to 1,000,000 can
        // be set either way.
        setButton(3, TextUtil.item(Material.GOLD_INGOT,
                tr("quest.gui.rewards.money-title", "money", String.valueOf(r.getMoney())),
                trList("quest.gui.rewards.money-lore",
                        "vault", plugin.getVaultHook().isAvailable()
                                ? tr("quest.gui.rewards.vault-connected") : tr("quest.gui.rewards.vault-missing"))),
                e -> plugin.getDialogInputService().promptDouble(player,
                        tr("quest.gui.rewards.money-dialog-title"), tr("quest.gui.rewards.money-dialog-hint"),
                        r.getMoney(), 0.0, 1_000_000.0,
                        val -> { r.setMoney(val); plugin.getQuestManager().save(quest); open(); }, this::open));

        // Commands are edited as a single line separated by ";;"
        setButton(5, TextUtil.item(Material.COMMAND_BLOCK,
                tr("quest.gui.rewards.commands-title", "count", String.valueOf(r.getCommands().size())),
                trList("quest.gui.rewards.commands-lore")),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.rewards.commands-dialog-title"), tr("quest.gui.rewards.commands-dialog-hint"),
                        tr("quest.gui.rewards.commands-dialog-label"), String.join(";;", r.getCommands()), 512,
                        val -> {
                            // Splits on ";;", drops blank parts and trims the rest: "say hi;;
                            // ;;give @p dirt" becomes ["say hi", "give @p dirt"], and empty input
                            // gives an empty list.
                            List<String> cmds = new ArrayList<>();
                            for (String p : val.split(";;")) {
                                if (!p.isBlank()) cmds.add(p.trim());
                            }
                            r.setCommands(cmds);
                            plugin.getQuestManager().save(quest);
                            open();
                        }, this::open));

        // The completion title is stored exactly as typed, with no trimming or length argument.
        setButton(7, TextUtil.item(Material.NAME_TAG,
                tr("quest.gui.rewards.completion-title-name"),
                trList("quest.gui.rewards.completion-title-lore", "title", r.getCompletionTitle())),
                e -> plugin.getDialogInputService().promptText(player,
                        tr("quest.gui.rewards.completion-title-dialog-title"), tr("quest.gui.rewards.completion-title-dialog-hint"),
                        tr("quest.gui.rewards.completion-title-dialog-label"), r.getCompletionTitle(),
                        val -> { r.setCompletionTitle(val); plugin.getQuestManager().save(quest); open(); }, this::open));

        // Slots 9-26 hold the editable reward items
        List<ItemStack> items = r.getItems();
        // At most 18 items are placed, into slots 9 to 26 in list order, as clones so edits in the
        // menu do not touch the stored stacks.
        for (int i = 0; i < 18 && i < items.size(); i++) {
            setRawItem(9 + i, items.get(i).clone());
        }
        // Saves the grid before opening the quest menu so the item layout is stored on this path
        // too.
        setButton(31, TextUtil.item(Material.LIME_WOOL, tr("quest.gui.rewards.save-return")), e -> {
            saveItemsFromSlots();
            new QuestEditMenu(plugin, player, quest).open();
        });
    }

    @Override
    public void onClose(InventoryCloseEvent event) {
        // Closing the inventory also saves the grid.
        saveItemsFromSlots();
    }

    /**
     * Reads slots 9 to 26 in order, skips empty and air slots, and stores clones as the new item
     * list; items in slots 9 and 12 alone give a list of two with no gaps. The quest is saved
     * right after.
     */
    private void saveItemsFromSlots() {
        List<ItemStack> list = new ArrayList<>();
        for (int slot = 9; slot <= 26; slot++) {
            ItemStack item = getRawItem(slot);
            if (item != null && !item.getType().isAir()) list.add(item.clone());
        }
        quest.getReward().setItems(list);
        plugin.getQuestManager().save(quest);
    }
}
