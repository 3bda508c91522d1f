/*
 * Shows a trigger's activation conditions as a paged grid of buttons, where every click changes
 * the condition list, saves the whole trigger through the trigger manager and redraws. build()
 * lays out up to 28 conditions for the current page, plus buttons to add, go back and change page,
 * and a banner that turns the trigger's separate permission and quest requirement fields into
 * ordinary conditions. editArgument chooses how an argument is edited from the condition type: a
 * quest picker, a step through a fixed preset list, or a text dialog. When a picker or dialog
 * finishes or is cancelled it calls open() to bring this menu back, and the page field keeps its
 * value across those reopenings.
 */
package ru.aldaro.trigger.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.trigger.model.TriggerCondition;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.ui.BaseMenu;
import ru.aldaro.ui.PickerMenus;
import ru.aldaro.util.TextUtil;

/**
 * Trigger activation-condition designer. Left-click cycles the condition
 * type; right-click edits its argument; shift-right-click removes it.
 */
public final class TriggerConditionsMenu extends BaseMenu {

    /**
     * Order that TIME_OF_DAY arguments step through; an argument missing from the list gives
     * indexOf -1, so the next step lands on the first entry.
     */
    private static final List<String> TIME_PRESETS = List.of("DAY", "NIGHT", "MORNING", "EVENING");
    private static final List<String> MODE_PRESETS = List.of("SURVIVAL", "ADVENTURE", "CREATIVE");

    private final TriggerData trigger;
    /**
     * Zero-based page index that survives redraws; build() clamps it each time because deletions
     * can remove the last page.
     */
    private int page = 0;

    public TriggerConditionsMenu(AldaRoPlugin plugin, Player player, TriggerData trigger) {
        super(plugin, player, 6, plugin.getMessages().raw(player, "trigger.conditions.title", "id", trigger.getId()));
        this.trigger = trigger;
    }

    @Override
    protected void build() {
        fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        List<TriggerCondition> list = trigger.getConditions();
        // The 28 slots of inventory rows 1–4 with columns 0 and 8 left out, so the border panes
        // stay visible.
        int[] innerSlots = {
                10, 11, 12, 13, 14, 15, 16,
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        int perPage = innerSlots.length;
        // Example: 29 conditions give ceil(29/28) = 2 pages, and an empty list still counts as one
        // page, so the clamp below never sets page to -1.
        int totalPages = Math.max(1, (int) Math.ceil(list.size() / (double) perPage));
        // Example: on page 1 with 29 conditions, deleting the 29th leaves 28, totalPages drops to
        // 1 and page is clamped to 0.
        page = Math.min(page, totalPages - 1);
        int start = page * perPage;

        for (int i = 0; i < innerSlots.length; i++) {
            int idx = start + i;
            if (idx >= list.size()) break;
            TriggerCondition cond = list.get(idx);
            // Index into the list as it was at build time; it stays valid because every action
            // that changes the list also redraws.
            final int condIndex = idx;
            String typeLabel = trEnum(cond.getType());
            String hint = tr("enum.trigger-condition-hint." + cond.getType().name());
            String argDisplay = cond.getArgument().isEmpty() ? "<red>" + tr("common.not-set") : cond.getArgument();
            setButton(innerSlots[i], TextUtil.item(iconFor(cond.getType()),
                            tr("trigger.conditions.item-title", "index", idx + 1, "type", typeLabel),
                            trList("trigger.conditions.item-lore", "arg", argDisplay, "hint", hint)),
                    e -> {
                        // Shift-right is tested first because a shift-right click also passes
                        // isRightClick and would otherwise open the argument editor.
                        if (e.isShiftClick() && e.isRightClick()) {
                            list.remove(condIndex);
                            plugin.getTriggerManager().save(trigger);
                            redraw();
                        } else if (e.isRightClick()) {
                            editArgument(cond);
                        } else {
                            // Changing the type keeps the current argument, so a value written for
                            // the old type stays until it is edited.
                            cond.setType(cond.getType().next());
                            plugin.getTriggerManager().save(trigger);
                            redraw();
                        }
                    });
        }

        // Legacy fields banner: left-click migrates them into conditions, right-click discards them.
        if (!trigger.getRequiredPermission().isEmpty() || !trigger.getRequiredQuestId().isEmpty()) {
            setButton(4, TextUtil.item(Material.PAPER, tr("trigger.conditions.legacy-title"),
                            trList("trigger.conditions.legacy-lore",
                                    "perm", trigger.getRequiredPermission().isEmpty() ? tr("common.none") : trigger.getRequiredPermission(),
                                    "quest", trigger.getRequiredQuestId().isEmpty() ? tr("common.none")
                                            : trigger.getRequiredQuestId() + " (" + trigger.getRequiredQuestStatus().name() + ")")),
                    e -> {
                        // Any click other than a right click copies the fields into conditions; a
                        // right click skips that step, but both paths clear the fields below.
                        if (!e.isRightClick()) {
                            if (!trigger.getRequiredPermission().isEmpty()) {
                                trigger.getConditions().add(new TriggerCondition(
                                        TriggerCondition.ConditionType.HAS_PERMISSION, trigger.getRequiredPermission()));
                            }
                            if (!trigger.getRequiredQuestId().isEmpty()) {
                                // Covers every QuestStatus constant, as a switch expression
                                // without a default must.
                                var mapped = switch (trigger.getRequiredQuestStatus()) {
                                    case NOT_STARTED -> TriggerCondition.ConditionType.QUEST_NOT_STARTED;
                                    case ACTIVE -> TriggerCondition.ConditionType.QUEST_ACTIVE;
                                    case COMPLETED -> TriggerCondition.ConditionType.QUEST_COMPLETED;
                                };
                                trigger.getConditions().add(new TriggerCondition(mapped, trigger.getRequiredQuestId()));
                            }
                        }
                        // Clearing all three fields makes the banner condition false, so the
                        // redraw no longer shows the banner; the status goes back to ACTIVE.
                        trigger.setRequiredPermission("");
                        trigger.setRequiredQuestId("");
                        trigger.setRequiredQuestStatus(QuestStatus.ACTIVE);
                        plugin.getTriggerManager().save(trigger);
                        redraw();
                    });
        }

        // Add condition.
        setButton(48, TextUtil.item(Material.EMERALD, tr("trigger.conditions.add-title"),
                trList("trigger.conditions.add-lore")), e -> {
            // A new condition starts as QUEST_ACTIVE with an empty argument, which the grid shows
            // as not set until it is right-clicked.
            trigger.getConditions().add(new TriggerCondition(TriggerCondition.ConditionType.QUEST_ACTIVE, ""));
            plugin.getTriggerManager().save(trigger);
            redraw();
        });

        setButton(50, TextUtil.item(Material.ARROW, tr("trigger.conditions.back-trigger")),
                e -> new TriggerEditMenu(plugin, player, trigger).open());

        // Page buttons appear only when a neighbouring page exists, so page stays in the range 0
        // to totalPages - 1.
        if (page > 0) {
            setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> {
                page--;
                redraw();
            });
        }
        if (page < totalPages - 1) {
            setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> {
                page++;
                redraw();
            });
        }
    }

    private void editArgument(TriggerCondition cond) {
        if (cond.getType().isQuestCondition()) {
            PickerMenus.pickQuest(plugin, player, val -> {
                // open() rather than redraw(), because the picker has replaced this inventory.
                cond.setArgument(val.trim());
                plugin.getTriggerManager().save(trigger);
                open();
            }, this::open);
            return;
        }
        if (cond.getType() == TriggerCondition.ConditionType.TIME_OF_DAY) {
            // Matching ignores case. Example: "night" becomes NIGHT at index 1 and steps to
            // MORNING; EVENING at index 3 wraps to (3 + 1) % 4 = 0, which is DAY.
            int idx = TIME_PRESETS.indexOf(cond.getArgument().toUpperCase());
            cond.setArgument(TIME_PRESETS.get((idx + 1) % TIME_PRESETS.size()));
            plugin.getTriggerManager().save(trigger);
            redraw();
            return;
        }
        if (cond.getType() == TriggerCondition.ConditionType.GAME_MODE) {
            int idx = MODE_PRESETS.indexOf(cond.getArgument().toUpperCase());
            cond.setArgument(MODE_PRESETS.get((idx + 1) % MODE_PRESETS.size()));
            plugin.getTriggerManager().save(trigger);
            redraw();
            return;
        }
        String initial = cond.getArgument();
        // An empty item argument is filled from the main hand: HAS_ITEM as "TYPE:amount",
        // HOLDING_ITEM as the type alone; an empty hand (air) leaves it blank.
        if (initial.isEmpty() && (cond.getType() == TriggerCondition.ConditionType.HAS_ITEM
                || cond.getType() == TriggerCondition.ConditionType.HOLDING_ITEM)) {
            ItemStack hand = player.getInventory().getItemInMainHand();
            if (!hand.getType().isAir()) {
                initial = cond.getType() == TriggerCondition.ConditionType.HAS_ITEM
                        ? hand.getType().name() + ":" + hand.getAmount()
                        : hand.getType().name();
            }
        }
        plugin.getDialogInputService().promptText(player,
                tr("trigger.conditions.arg-dialog-title", "type", trEnum(cond.getType())),
                tr("trigger.conditions.arg-dialog-hint", "hint", tr("enum.trigger-condition-hint." + cond.getType().name())),
                tr("trigger.conditions.arg-dialog-label"), initial, val -> {
                    cond.setArgument(val.trim());
                    plugin.getTriggerManager().save(trigger);
                    open();
                }, this::open);
    }

    /**
     * The switch has no default, so adding a ConditionType constant without an icon here will not
     * compile.
     */
    private static Material iconFor(TriggerCondition.ConditionType type) {
        return switch (type) {
            case QUEST_NOT_STARTED, QUEST_ACTIVE, QUEST_READY, QUEST_COMPLETED -> Material.ENCHANTED_BOOK;
            case HAS_ITEM, HOLDING_ITEM -> Material.CHEST;
            case HAS_PERMISSION -> Material.PAPER;
            case TIME_OF_DAY -> Material.CLOCK;
            case MIN_LEVEL -> Material.EXPERIENCE_BOTTLE;
            case MIN_MONEY -> Material.GOLD_INGOT;
            case GAME_MODE -> Material.NETHER_STAR;
        };
    }
}
