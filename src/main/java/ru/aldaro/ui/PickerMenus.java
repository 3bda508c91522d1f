/*
 * Builds chest menus that let a player choose a cutscene, dialogue, quest or sound id and return
 * it through a callback. Each public method turns the manager's items, or the fixed sound list,
 * into Entry records with an icon, a colour-tagged title and localized lore, then opens a picker.
 * Every choice ends the same way: a pick, a clear (empty string) or a typed id goes to onPick, and
 * then onBack runs if given. onBack is how the caller reopens its own screen. GenericPickerMenu
 * keeps the current page as mutable state between redraws, while SoundPickerMenu shows a single
 * fixed page.
 */
package ru.aldaro.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.util.Messages;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

/**
 * Reusable chest menus for picking a cutscene, dialogue, quest or sound.
 */
public final class PickerMenus {

    private PickerMenus() {}

    /**
     * Lore shows the id, the keyframe count and a click hint, each localized for this player.
     * Entries keep the order that getAll returns.
     */
    public static void pickCutscene(AldaRoPlugin plugin, Player player,
                                    Consumer<String> onPick, Runnable onBack) {
        Messages m = plugin.getMessages();
        List<Entry> entries = new ArrayList<>();
        for (Cutscene cs : plugin.getCutsceneManager().getAll()) {
            entries.add(new Entry(cs.getId(), Material.FILLED_MAP, "<yellow>" + cs.getDisplayName(),
                    List.of(m.raw(player, "picker.cutscene.lore-id", "id", cs.getId()),
                            m.raw(player, "picker.cutscene.lore-points", "count", cs.getKeyframes().size()),
                            m.raw(player, "picker.cutscene.lore-click"))));
        }
        // The menu is built with all entries up front; later changes to the cutscene manager do
        // not appear until the picker is opened again.
        new GenericPickerMenu(plugin, player, m.raw(player, "picker.cutscene.title"),
                entries, onPick, onBack).open();
    }

    /**
     * Lore includes the display mode through enumName, which falls back to the enum constant name
     * when no translation exists.
     */
    public static void pickDialogue(AldaRoPlugin plugin, Player player,
                                    Consumer<String> onPick, Runnable onBack) {
        Messages m = plugin.getMessages();
        List<Entry> entries = new ArrayList<>();
        for (Dialogue d : plugin.getDialogueManager().getAll()) {
            entries.add(new Entry(d.getId(), Material.WRITABLE_BOOK, "<green>" + d.getDisplayName(),
                    List.of(m.raw(player, "picker.dialogue.lore-id", "id", d.getId()),
                            m.raw(player, "picker.dialogue.lore-mode", "mode",
                                    m.enumName(player, d.getDisplayMode())),
                            m.raw(player, "picker.dialogue.lore-click"))));
        }
        new GenericPickerMenu(plugin, player, m.raw(player, "picker.dialogue.title"),
                entries, onPick, onBack).open();
    }

    /**
     * Same layout as the other pickers, with the objective count in the lore.
     */
    public static void pickQuest(AldaRoPlugin plugin, Player player,
                                 Consumer<String> onPick, Runnable onBack) {
        Messages m = plugin.getMessages();
        List<Entry> entries = new ArrayList<>();
        for (Quest q : plugin.getQuestManager().getAll()) {
            entries.add(new Entry(q.getId(), Material.ENCHANTED_BOOK, "<light_purple>" + q.getDisplayName(),
                    List.of(m.raw(player, "picker.quest.lore-id", "id", q.getId()),
                            m.raw(player, "picker.quest.lore-objectives", "count", q.getObjectives().size()),
                            m.raw(player, "picker.quest.lore-click"))));
        }
        new GenericPickerMenu(plugin, player, m.raw(player, "picker.quest.title"),
                entries, onPick, onBack).open();
    }

    /**
     * SoundPickerMenu shows at most 14 entries and has no paging, so this list exactly fills it.
     * Any name added past the fourteenth would not be shown. The names are passed as ids to
     * SoundUtil.play.
     */
    private static final List<String> POPULAR_SOUNDS = List.of(
            "ENTITY_VILLAGER_YES", "ENTITY_VILLAGER_AMBIENT", "ENTITY_VILLAGER_TRADE",
            "ENTITY_EXPERIENCE_ORB_PICKUP", "ENTITY_PLAYER_LEVELUP", "UI_TOAST_CHALLENGE_COMPLETE",
            "BLOCK_NOTE_BLOCK_PLING", "BLOCK_NOTE_BLOCK_BELL", "BLOCK_CHEST_OPEN",
            "BLOCK_PORTAL_AMBIENT", "ENTITY_ENDERMAN_TELEPORT", "ITEM_TRIDENT_THUNDER",
            "MUSIC_DISC_PIGSTEP", "ENTITY_IRON_GOLEM_HURT");

    /**
     * The two lore lines are looked up once and shared by every entry. current only pre-fills the
     * manual-entry prompt; it does not mark an entry.
     */
    public static void pickSound(AldaRoPlugin plugin, Player player, String current,
                                 Consumer<String> onPick, Runnable onBack) {
        Messages m = plugin.getMessages();
        List<Entry> entries = new ArrayList<>();
        String left = m.raw(player, "picker.sound.lore-left");
        String right = m.raw(player, "picker.sound.lore-right");
        for (String s : POPULAR_SOUNDS) {
            entries.add(new Entry(s, Material.NOTE_BLOCK, "<aqua>" + s,
                    List.of(left, right)));
        }
        new SoundPickerMenu(plugin, player, entries, current, onPick, onBack).open();
    }

    /**
     * id is what onPick receives; title is MiniMessage text with a colour tag already prepended.
     */
    private record Entry(String id, Material icon, String title, List<String> lore) {}

    /**
     * Six-row picker with 28 content slots per page, plus clear, manual-id, paging and back
     * buttons on the bottom row.
     */
    private static class GenericPickerMenu extends BaseMenu {
        private final List<Entry> entries;
        private final Consumer<String> onPick;
        private final Runnable onBack;
        /**
         * Zero-based page index, kept across redraws and clamped in build.
         */
        private int page = 0;

        GenericPickerMenu(AldaRoPlugin plugin, Player player, String title,
                          List<Entry> entries, Consumer<String> onPick, Runnable onBack) {
            super(plugin, player, 6, title);
            this.entries = entries;
            this.onPick = onPick;
            this.onBack = onBack;
        }

        @Override
        protected void build() {
            fillBorder(Material.BLACK_STAINED_GLASS_PANE);
            // The inner 7×4 area of the 54-slot inventory: rows one to four, columns one to seven,
            // inside the border.
            int[] slots = {10, 11, 12, 13, 14, 15, 16,
                    19, 20, 21, 22, 23, 24, 25,
                    28, 29, 30, 31, 32, 33, 34,
                    37, 38, 39, 40, 41, 42, 43};
            int perPage = slots.length;
            // At least one page, so an empty list still renders page 0. For example, 30 entries
            // give ceil(30 / 28) = 2 pages.
            int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / perPage));
            // Keeps start inside the list. With no entries, page becomes 0 and the loop below adds
            // nothing.
            page = Math.min(page, totalPages - 1);
            int start = page * perPage;
            // Stops at whichever runs out first, slots or entries. On page 1 of 30 entries, start
            // is 28, so only slots 10 and 11 are filled.
            for (int i = 0; i < slots.length && start + i < entries.size(); i++) {
                Entry entry = entries.get(start + i);
                // entry is a fresh local on each pass, so each button's lambda returns its own id.
                setButton(slots[i], TextUtil.item(entry.icon(), entry.title(), entry.lore()), e -> {
                    onPick.accept(entry.id());
                    if (onBack != null) onBack.run();
                });
            }

            // Clearing reports an empty string; the caller decides what an empty id means.
            setButton(47, TextUtil.item(Material.RED_DYE, tr("picker.clear-title"),
                    tr("picker.clear-lore")), e -> {
                onPick.accept("");
                if (onBack != null) onBack.run();
            });

            // Opens a text prompt with an empty default. onBack is also handed to the prompt,
            // alongside the submit handler.
            setButton(51, TextUtil.item(Material.NAME_TAG, tr("picker.manual-id-title")),
                    e -> plugin.getDialogInputService().promptText(player,
                            tr("picker.manual-id-dialog-title"),
                            tr("picker.manual-id-dialog-hint"),
                            tr("picker.manual-id-dialog-label"),
                            "",
                            val -> {
                                // The typed value is only trimmed. It is not checked against any
                                // manager, so it may name an item that does not exist.
                                onPick.accept(val.trim());
                                if (onBack != null) onBack.run();
                            }, onBack));

            // The previous and next arrows appear only when there is a page to move to. Each one
            // changes page and rebuilds through redraw.
            if (page > 0) {
                setButton(45, TextUtil.item(Material.ARROW, tr("common.prev-page")), e -> { page--; redraw(); });
            }
            if (page < totalPages - 1) {
                setButton(53, TextUtil.item(Material.ARROW, tr("common.next-page")), e -> { page++; redraw(); });
            }
            // With a null onBack this button does nothing, and the menu stays open.
            setButton(49, TextUtil.item(Material.BARRIER, tr("common.back")), e -> {
                if (onBack != null) onBack.run();
            });
        }
    }

    /**
     * Five-row sound picker with one page of 14 slots; there is no paging state.
     */
    private static final class SoundPickerMenu extends BaseMenu {
        private final List<Entry> entries;
        private final String current;
        private final Consumer<String> onPick;
        private final Runnable onBack;

        SoundPickerMenu(AldaRoPlugin plugin, Player player, List<Entry> entries, String current,
                        Consumer<String> onPick, Runnable onBack) {
            super(plugin, player, 5, plugin.getMessages().raw(player, "picker.sound.title"));
            this.entries = entries;
            // A null current becomes an empty string, so the prompt default passed below is never
            // null.
            this.current = current == null ? "" : current;
            this.onPick = onPick;
            this.onBack = onBack;
        }

        @Override
        protected void build() {
            fillBorder(Material.BLACK_STAINED_GLASS_PANE);
            int[] slots = {10, 11, 12, 13, 14, 15, 16,
                    19, 20, 21, 22, 23, 24, 25};
            for (int i = 0; i < slots.length && i < entries.size(); i++) {
                Entry entry = entries.get(i);
                // Right click previews the sound, any other click picks it
                setButton(slots[i], TextUtil.item(entry.icon(), entry.title(), entry.lore()), e -> {
                    if (e.isRightClick()) {
                        // A preview plays at volume 1 and pitch 1 and leaves the menu open; onPick
                        // is not called.
                        SoundUtil.play(player, entry.id(), 1f, 1f);
                    } else {
                        onPick.accept(entry.id());
                        if (onBack != null) onBack.run();
                    }
                });
            }

            // Reports an empty string as the chosen sound, the same convention as the generic
            // picker's clear button.
            setButton(38, TextUtil.item(Material.RED_DYE, tr("picker.sound.clear-title")), e -> {
                onPick.accept("");
                if (onBack != null) onBack.run();
            });

            // Unlike the generic picker, the prompt is pre-filled with the current sound so it can
            // be edited.
            setButton(42, TextUtil.item(Material.NAME_TAG, tr("picker.sound.manual-title")),
                    e -> plugin.getDialogInputService().promptText(player,
                            tr("picker.sound.manual-dialog-title"),
                            tr("picker.sound.manual-dialog-hint"),
                            tr("picker.sound.manual-dialog-label"),
                            current,
                            val -> {
                                onPick.accept(val.trim());
                                if (onBack != null) onBack.run();
                            }, onBack));

            // Back sits centred on the bottom row; with a null onBack the click does nothing.
            setButton(40, TextUtil.item(Material.ARROW, tr("common.back")),
                    e -> { if (onBack != null) onBack.run(); });
        }
    }
}
