/*
 * Keeps quest definitions loaded from YAML files in the plugin's quests folder, and caches each
 * online player's quest progress and tracker settings read from the player database. Gameplay
 * hooks for NPC talks, kills, block changes, movement and watched cutscenes all go through
 * advanceActiveObjectives. It raises objective counts on active quests, saves them, and completes
 * any quest whose objectives are all done. Completion grants rewards, shows the title, plays the
 * sound and cutscene, and may schedule the next quest of a chain. Chains are linked through each
 * quest's prerequisite id and next-quest id, which linkChain and the unlink methods keep pointing
 * at each other. loadPlayer must run before a player's progress or settings are read; until then
 * every lookup acts as if nothing was started.
 */
package ru.aldaro.quest.manager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.quest.model.PlayerQuestProgress;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.quest.model.QuestObjective;
import ru.aldaro.quest.model.QuestReward;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.quest.objectives.BuiltInObjectives;
import ru.aldaro.quest.objectives.QuestObjectiveHandler;
import ru.aldaro.quest.objectives.QuestObjectiveRegistry;
import ru.aldaro.storage.PlayerDatabase;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

public final class QuestManager {

    private final AldaRoPlugin plugin;
    private final File folder;
    /**
     * Filled with the built-in objective handlers in the constructor; isReadyToComplete asks it
     * whether an objective is done.
     */
    private final QuestObjectiveRegistry registry = new QuestObjectiveRegistry();
    /**
     * Insertion-ordered, so iteration follows the order quests were loaded or created. That order
     * decides which follower findNextQuestId picks by prerequisite and the order of getAllChains.
     */
    private final Map<String, Quest> quests = new LinkedHashMap<>();
    /**
     * Per-player map from quest id to progress, present only between loadPlayer and unloadPlayer.
     */
    private final Map<UUID, Map<String, PlayerQuestProgress>> playerCache = new HashMap<>();
    private final Map<UUID, PlayerDatabase.PlayerSettings> settingsCache = new HashMap<>();

    public QuestManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "quests");
        // Creates the folder on first run so loadAll has a directory to list and save has one to
        // write into.
        if (!folder.exists()) folder.mkdirs();
        BuiltInObjectives.registerAll(registry);
    }

    public QuestObjectiveRegistry getRegistry() {
        return registry;
    }

    // ---------- storage ----------

    public void loadAll() {
        // Cleared first so quests whose files were removed vanish on reload. Players' progress for
        // them stays cached but is filtered out by the quests.containsKey checks.
        quests.clear();
        // listFiles returns null when the folder cannot be read, which is why the loop below is
        // guarded.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // The quest id is the file name without its 4-character ".yml" suffix, e.g.
                // "intro.yml" becomes "intro".
                String id = file.getName().substring(0, file.getName().length() - 4);
                try {
                    quests.put(id, loadFromFile(id, file));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load quest " + file.getName(), e);
                }
            }
        }
        plugin.getLogger().info("Loaded quests: " + quests.size());
    }

    /**
     * Writes the default-valued quest to disk at once, replacing any quest and file already using
     * this id.
     */
    public Quest create(String id) {
        Quest q = new Quest(id);
        save(q);
        return q;
    }

    public void save(Quest q) {
        // The map is updated before the write, so the in-memory quest is current even if saving
        // the file fails.
        quests.put(q.getId(), q);
        File file = new File(folder, q.getId() + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        // A fresh configuration is filled each time, so no key from the old file survives the
        // overwrite.
        serialize(q, yaml);
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save quest " + q.getId(), e);
        }
    }

    public boolean delete(String id) {
        // Only a known quest has its file removed; players' progress records for it are left in
        // the database.
        Quest removed = quests.remove(id);
        if (removed == null) return false;
        File file = new File(folder, id + ".yml");
        if (file.exists()) file.delete();
        return true;
    }

    public Quest get(String id) {
        return quests.get(id);
    }

    public boolean exists(String id) {
        return quests.containsKey(id);
    }

    public Collection<Quest> getAll() {
        // Read-only view backed by the live map, so later loads and deletes show through it.
        return Collections.unmodifiableCollection(quests.values());
    }

    // ---------- player progress ----------

    public void loadPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        Map<String, PlayerQuestProgress> map = new LinkedHashMap<>();
        for (PlayerDatabase.QuestRecord rec : plugin.getDatabase().loadPlayerQuests(uuid)) {
            QuestStatus status;
            try {
                // A stored status name that no longer matches an enum constant is read as
                // NOT_STARTED instead of failing the whole load.
                status = QuestStatus.valueOf(rec.status());
            } catch (IllegalArgumentException ex) {
                status = QuestStatus.NOT_STARTED;
            }
            map.put(rec.questId(), new PlayerQuestProgress(rec.questId(), status,
                    rec.progress(), rec.startedAt(), rec.completedAt()));
        }
        // Replaces any earlier cache for this player.
        playerCache.put(uuid, map);
        // The configured default HUD mode is handed to the database for players who have no saved
        // settings.
        String defHud = plugin.getConfig().getString("settings.default-quest-hud", "BOSSBAR");
        settingsCache.put(uuid, plugin.getDatabase().loadSettings(uuid, defHud));
    }

    public void unloadPlayer(Player player) {
        playerCache.remove(player.getUniqueId());
        settingsCache.remove(player.getUniqueId());
    }

    public PlayerQuestProgress getProgress(UUID uuid, String questId) {
        Map<String, PlayerQuestProgress> map = playerCache.get(uuid);
        // Null both when the player is not loaded and when this quest was never started.
        return map != null ? map.get(questId) : null;
    }

    public QuestStatus getStatus(UUID uuid, String questId) {
        PlayerQuestProgress p = getProgress(uuid, questId);
        return p != null ? p.getStatus() : QuestStatus.NOT_STARTED;
    }

    public int getActiveCount(UUID uuid) {
        Map<String, PlayerQuestProgress> map = playerCache.get(uuid);
        if (map == null) return 0;
        int count = 0;
        for (PlayerQuestProgress p : map.values()) {
            // Progress for quests that no longer exist is not counted.
            if (p.getStatus() == QuestStatus.ACTIVE && quests.containsKey(p.getQuestId())) count++;
        }
        return count;
    }

    public int getCompletedCount(UUID uuid) {
        Map<String, PlayerQuestProgress> map = playerCache.get(uuid);
        if (map == null) return 0;
        int count = 0;
        for (PlayerQuestProgress p : map.values()) {
            if (p.getStatus() == QuestStatus.COMPLETED && quests.containsKey(p.getQuestId())) count++;
        }
        return count;
    }

    // ---------- tracker settings ----------

    public QuestTrackerHud.HudMode getHudMode(UUID uuid) {
        PlayerDatabase.PlayerSettings st = settingsCache.get(uuid);
        // Missing settings, a null mode or an unknown mode name all fall back to BOSSBAR.
        if (st != null && st.trackerMode() != null) {
            try {
                return QuestTrackerHud.HudMode.valueOf(st.trackerMode());
            } catch (IllegalArgumentException ex) {
                return QuestTrackerHud.HudMode.BOSSBAR;
            }
        }
        return QuestTrackerHud.HudMode.BOSSBAR;
    }

    public void setHudMode(Player player, QuestTrackerHud.HudMode mode) {
        // With no cached settings the starting value has no tracked quest; the requested mode is
        // used either way.
        PlayerDatabase.PlayerSettings cur = settingsCache.getOrDefault(player.getUniqueId(),
                new PlayerDatabase.PlayerSettings(null, mode.name()));
        PlayerDatabase.PlayerSettings next = new PlayerDatabase.PlayerSettings(cur.trackedQuestId(), mode.name());
        settingsCache.put(player.getUniqueId(), next);
        // Cache first, then database, then the HUD refresh, so the refresh reads the new mode.
        plugin.getDatabase().saveSettings(player.getUniqueId(), next);
        plugin.getQuestTrackerHud().refreshPlayer(player);
    }

    public void setTrackedQuest(Player player, String questId) {
        // Only the tracked quest changes; the current mode is kept, or BOSSBAR when nothing is
        // cached.
        PlayerDatabase.PlayerSettings cur = settingsCache.getOrDefault(player.getUniqueId(),
                new PlayerDatabase.PlayerSettings(questId, "BOSSBAR"));
        PlayerDatabase.PlayerSettings next = new PlayerDatabase.PlayerSettings(questId, cur.trackerMode());
        settingsCache.put(player.getUniqueId(), next);
        plugin.getDatabase().saveSettings(player.getUniqueId(), next);
        plugin.getQuestTrackerHud().refreshPlayer(player);
    }

    public Quest getTrackedQuest(UUID uuid) {
        PlayerDatabase.PlayerSettings st = settingsCache.get(uuid);
        // The chosen quest wins only while it still exists and is ACTIVE for the player.
        if (st != null && st.trackedQuestId() != null) {
            Quest q = quests.get(st.trackedQuestId());
            if (q != null && getStatus(uuid, q.getId()) == QuestStatus.ACTIVE) return q;
        }
        Map<String, PlayerQuestProgress> map = playerCache.get(uuid);
        if (map != null) {
            // Otherwise the first active, existing quest in the player's map order is shown, or
            // null when none is active.
            for (PlayerQuestProgress p : map.values()) {
                if (p.getStatus() == QuestStatus.ACTIVE && quests.containsKey(p.getQuestId())) {
                    return quests.get(p.getQuestId());
                }
            }
        }
        return null;
    }

    public String getTrackedQuestName(UUID uuid) {
        Quest q = getTrackedQuest(uuid);
        // Empty string when nothing is tracked, so callers can print it directly.
        return q != null ? TextUtil.stripMiniMessage(q.getDisplayName()) : "";
    }

    // ---------- lifecycle ----------

    public boolean tryStartQuest(Player player, String questId, boolean notifyErrors) {
        // An unknown quest id fails silently even when notifyErrors is set; every other refusal
        // can send a message.
        Quest quest = quests.get(questId);
        if (quest == null) return false;
        UUID uuid = player.getUniqueId();

        PlayerQuestProgress existing = getProgress(uuid, questId);
        if (existing != null) {
            if (existing.getStatus() == QuestStatus.ACTIVE) {
                if (notifyErrors) plugin.getMessages().send(player, "quest.already-active");
                return false;
            }
            if (existing.getStatus() == QuestStatus.COMPLETED) {
                if (!quest.isRepeatable()) {
                    if (notifyErrors) plugin.getMessages().send(player, "quest.already-completed");
                    return false;
                }
                // Whole seconds since completion, truncated. For example, done 90 s ago with a 300
                // s cooldown gives 90 < 300, so the start is refused and 210 s is shown as
                // remaining.
                long elapsedSec = (System.currentTimeMillis() - existing.getCompletedAt()) / 1000L;
                if (elapsedSec < quest.getCooldownSeconds()) {
                    if (notifyErrors) {
                        plugin.getMessages().send(player, "quest.cooldown", Map.of(
                                "time", plugin.getMessages().formatDuration(player,
                                        quest.getCooldownSeconds() - elapsedSec)));
                    }
                    return false;
                }
            }
        }

        // An empty permission string means any player may start the quest.
        if (!quest.getPermission().isEmpty() && !player.hasPermission(quest.getPermission())) {
            if (notifyErrors) plugin.getMessages().send(player, "no-permission");
            return false;
        }

        // The prerequisite is met only by COMPLETED status. If the prerequisite quest is gone, the
        // message falls back to its raw id.
        if (!quest.getPrerequisiteQuestId().isEmpty()
                && getStatus(uuid, quest.getPrerequisiteQuestId()) != QuestStatus.COMPLETED) {
            if (notifyErrors) {
                Quest pre = quests.get(quest.getPrerequisiteQuestId());
                plugin.getMessages().send(player, "quest.missing-prereq", Map.of(
                        "quest", pre != null ? pre.getDisplayName() : quest.getPrerequisiteQuestId()));
            }
            return false;
        }

        // The new ACTIVE record replaces any earlier one for this quest, resetting its counts and
        // setting completedAt to 0.
        PlayerQuestProgress fresh = new PlayerQuestProgress(questId, QuestStatus.ACTIVE,
                new HashMap<>(), System.currentTimeMillis(), 0L);
        playerCache.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(questId, fresh);
        saveRecord(uuid, fresh);
        // Starting a quest makes it the tracked one; this call also saves the settings and
        // refreshes the HUD.
        setTrackedQuest(player, questId);
        plugin.getMessages().send(player, "quest.started", Map.of("name", quest.getDisplayName()));

        if (!quest.getAcceptCutsceneId().isEmpty()) {
            Cutscene cs = plugin.getCutsceneManager().get(quest.getAcceptCutsceneId());
            // A cutscene id that names no cutscene is ignored without a message.
            if (cs != null) plugin.getCutscenePlayer().play(player, cs);
        }
        return true;
    }

    public boolean isReadyToComplete(Player player, String questId) {
        Quest quest = quests.get(questId);
        if (quest == null) return false;
        PlayerQuestProgress p = getProgress(player.getUniqueId(), questId);
        if (p == null || p.getStatus() != QuestStatus.ACTIVE) return false;
        // Every objective must be done. A registered handler decides; otherwise the count must
        // reach the amount. A quest with no objectives is ready at once.
        for (QuestObjective obj : quest.getObjectives()) {
            QuestObjectiveHandler handler = registry.get(obj.getTypeId());
            boolean done = handler != null
                    ? handler.isCompleted(player, obj, p.getCount(obj.getId()))
                    : p.getCount(obj.getId()) >= obj.getAmount();
            if (!done) return false;
        }
        return true;
    }

    public boolean tryCompleteQuest(Player player, String questId) {
        Quest quest = quests.get(questId);
        if (quest == null) return false;
        // Completion through this path needs an ACTIVE record with all objectives done.
        if (!isReadyToComplete(player, questId)) return false;
        completeQuestNow(player, quest);
        return true;
    }

    /**
     * Skips all checks: it works on unstarted or already completed quests and grants the rewards
     * again on each call.
     */
    public void forceCompleteQuest(Player player, String questId) {
        Quest quest = quests.get(questId);
        if (quest == null) return;
        completeQuestNow(player, quest);
    }

    private void completeQuestNow(Player player, Quest quest) {
        UUID uuid = player.getUniqueId();
        PlayerQuestProgress p = getProgress(uuid, quest.getId());
        // With no record yet, a COMPLETED one is made whose start and finish times are the same
        // moment.
        if (p == null) {
            p = new PlayerQuestProgress(quest.getId(), QuestStatus.COMPLETED,
                    new HashMap<>(), System.currentTimeMillis(), System.currentTimeMillis());
            playerCache.computeIfAbsent(uuid, k -> new LinkedHashMap<>()).put(quest.getId(), p);
        } else {
            p.setStatus(QuestStatus.COMPLETED);
            p.setCompletedAt(System.currentTimeMillis());
        }
        // Saved and shown on the HUD before any reward is handed out.
        saveRecord(uuid, p);
        plugin.getQuestTrackerHud().refreshPlayer(player);

        QuestReward r = quest.getReward();
        if (r.getXp() > 0) player.giveExp(r.getXp());
        if (r.getMoney() > 0 && plugin.getVaultHook().isAvailable()) {
            plugin.getVaultHook().deposit(player, r.getMoney());
        }
        for (ItemStack item : r.getItems()) {
            if (item != null && !item.getType().isAir()) {
                // Each template item is cloned before it goes into the inventory. addItem returns
                // what did not fit, and that is dropped at the player's feet.
                Map<Integer, ItemStack> overflow =
                        player.getInventory().addItem(item.clone());
                for (ItemStack drop : overflow.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), drop);
                }
            }
        }

        Map<String, String> ctx = Map.of("quest_name", quest.getDisplayName());
        for (String cmd : r.getCommands()) {
            if (cmd == null || cmd.isBlank()) continue;
            String resolved = plugin.getPlaceholderResolver().resolve(player, cmd, ctx);
            // Commands run as the console after placeholder resolution with quest_name; a leading
            // "/" is stripped, so "/give ..." and "give ..." act the same.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved.startsWith("/") ? resolved.substring(1) : resolved);
        }

        plugin.getMessages().send(player, "quest.completed", Map.of("name", quest.getDisplayName()));
        if (!r.getCompletionTitle().isEmpty()) {
            String titleStr = plugin.getPlaceholderResolver().resolve(player, r.getCompletionTitle(), ctx);
            // The title is followed by the quest name in yellow as subtitle, with a 0.3 s fade-in,
            // a 2 s hold and a 0.4 s fade-out.
            player.showTitle(Title.title(TextUtil.parse(titleStr), TextUtil.parse("<yellow>" + quest.getDisplayName()),
                    Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(2), Duration.ofMillis(400))));
        }
        if (!r.getCompletionSound().isEmpty()) {
            SoundUtil.play(player, r.getCompletionSound(), 1f, 1f);
        }

        if (!quest.getCompleteCutsceneId().isEmpty()) {
            Cutscene cs = plugin.getCutsceneManager().get(quest.getCompleteCutsceneId());
            if (cs != null) plugin.getCutscenePlayer().play(player, cs);
        }

        // The next start is deferred to a later tick. It runs only if the player is still online,
        // and errors are suppressed so a failed start stays silent.
        if (quest.isAutoStartNextQuest()) {
            String nextId = findNextQuestId(quests, quest.getId());
            // findNextQuestId returns "" rather than null when there is no follower; exists rules
            // out an id that vanished.
            if (nextId != null && !nextId.isEmpty() && exists(nextId)) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) tryStartQuest(player, nextId, false);
                });
            }
        }
    }

    // ---------- chain helpers ----------

    /** Находит ID следующего квеста цепочки: явный next-quest-id или квест, для которого указанный является prerequisite. */
    public static String findNextQuestId(Map<String, Quest> all, String questId) {
        // An explicit next-quest id wins only if it names a loaded quest. Otherwise the first
        // quest in map order whose prerequisite is questId is used. For example, with A's next
        // empty and B requiring A, the result is B; "" means no follower.
        if (all == null || questId == null || questId.isEmpty()) return "";
        Quest cur = all.get(questId);
        if (cur != null && !cur.getNextQuestId().isEmpty() && all.containsKey(cur.getNextQuestId())) {
            return cur.getNextQuestId();
        }
        for (Quest candidate : all.values()) {
            if (questId.equals(candidate.getPrerequisiteQuestId())) {
                return candidate.getId();
            }
        }
        return "";
    }

    /**
     * Walks forward from nextId along findNextQuestId and reports a cycle if it reaches prevId.
     * For chain B→C→A, linking A→B visits B, C, A and returns true. A loop that never meets prevId
     * ends when a quest repeats and returns false.
     */
    public static boolean wouldCreateCycle(Map<String, Quest> all, String prevId, String nextId) {
        if (all == null || prevId == null || nextId == null || prevId.isEmpty() || nextId.isEmpty()) return false;
        if (prevId.equals(nextId)) return true;
        Set<String> visited = new HashSet<>();
        String cur = nextId;
        while (cur != null && !cur.isEmpty()) {
            if (!visited.add(cur)) return false;
            if (prevId.equals(cur)) return true;
            cur = findNextQuestId(all, cur);
        }
        return false;
    }

    public boolean wouldCreateCycle(String prevId, String nextId) {
        return wouldCreateCycle(quests, prevId, nextId);
    }

    /**
     * First walks prerequisites back from the target to the root, stopping at a missing quest or a
     * repeat. It then walks forward from the root with findNextQuestId, collecting quests until
     * there is no follower or one repeats. For A←B←C with C as target, the root is A and the list
     * is A, B, C.
     */
    public static List<Quest> buildChainFor(Map<String, Quest> all, String questId) {
        Quest target = all.get(questId);
        if (target == null) return List.of();
        Set<String> backVisited = new HashSet<>();
        Quest root = target;
        backVisited.add(root.getId());
        while (!root.getPrerequisiteQuestId().isEmpty()) {
            Quest prev = all.get(root.getPrerequisiteQuestId());
            if (prev == null || !backVisited.add(prev.getId())) break;
            root = prev;
        }
        List<Quest> chain = new ArrayList<>();
        Set<String> fwdVisited = new HashSet<>();
        Quest cur = root;
        while (cur != null && fwdVisited.add(cur.getId())) {
            chain.add(cur);
            String nextId = findNextQuestId(all, cur.getId());
            cur = !nextId.isEmpty() ? all.get(nextId) : null;
        }
        return chain;
    }

    public List<Quest> buildChainFor(String questId) {
        return buildChainFor(quests, questId);
    }

    /**
     * The first pass starts only from roots, meaning quests whose prerequisite is empty or not
     * loaded. The second pass builds chains from any quest not yet covered, such as quests caught
     * in a prerequisite loop. Each chain's members are marked covered.
     */
    public List<List<Quest>> getAllChains() {
        List<List<Quest>> result = new ArrayList<>();
        Set<String> covered = new HashSet<>();
        for (Quest q : quests.values()) {
            boolean isRoot = q.getPrerequisiteQuestId().isEmpty() || !quests.containsKey(q.getPrerequisiteQuestId());
            if (!isRoot) continue;
            List<Quest> chain = buildChainFor(quests, q.getId());
            if (!chain.isEmpty()) {
                result.add(chain);
                for (Quest item : chain) covered.add(item.getId());
            }
        }
        for (Quest q : quests.values()) {
            if (covered.contains(q.getId())) continue;
            List<Quest> chain = buildChainFor(quests, q.getId());
            if (!chain.isEmpty()) {
                result.add(chain);
                for (Quest item : chain) covered.add(item.getId());
            }
        }
        return result;
    }

    /**
     * Sets both sides of the link after the cycle check. Before that it detaches prev's old
     * follower and next's old predecessor, but only where they still point back, so no third quest
     * is left linked to a quest that no longer links to it.
     */
    public boolean linkChain(String prevId, String nextId) {
        Quest prev = quests.get(prevId);
        Quest next = quests.get(nextId);
        if (prev == null || next == null) return false;
        if (wouldCreateCycle(prevId, nextId)) return false;
        // For example, relinking A→B to A→C clears B's prerequisite if B still requires A.
        if (!prev.getNextQuestId().isEmpty() && !prev.getNextQuestId().equals(nextId)) {
            Quest oldNext = quests.get(prev.getNextQuestId());
            if (oldNext != null && prevId.equals(oldNext.getPrerequisiteQuestId())) {
                oldNext.setPrerequisiteQuestId("");
                save(oldNext);
            }
        }
        // For example, linking A→C while X→C exists clears X's next-quest id if it still names C.
        if (!next.getPrerequisiteQuestId().isEmpty() && !next.getPrerequisiteQuestId().equals(prevId)) {
            Quest oldPrev = quests.get(next.getPrerequisiteQuestId());
            if (oldPrev != null && nextId.equals(oldPrev.getNextQuestId())) {
                oldPrev.setNextQuestId("");
                save(oldPrev);
            }
        }
        prev.setNextQuestId(nextId);
        next.setPrerequisiteQuestId(prevId);
        // Each changed quest is written to its own file.
        save(prev);
        save(next);
        return true;
    }

    /**
     * Clears the previous quest's next-quest id only if it names this quest, then clears this
     * quest's prerequisite.
     */
    public void unlinkPrev(Quest quest) {
        if (quest == null || quest.getPrerequisiteQuestId().isEmpty()) return;
        Quest prev = quests.get(quest.getPrerequisiteQuestId());
        if (prev != null && quest.getId().equals(prev.getNextQuestId())) {
            prev.setNextQuestId("");
            save(prev);
        }
        quest.setPrerequisiteQuestId("");
        save(quest);
    }

    /**
     * Uses findNextQuestId, so a follower linked only through its own prerequisite is also
     * detached.
     */
    public void unlinkNext(Quest quest) {
        if (quest == null) return;
        String nextId = findNextQuestId(quests, quest.getId());
        if (!nextId.isEmpty()) {
            Quest next = quests.get(nextId);
            if (next != null && quest.getId().equals(next.getPrerequisiteQuestId())) {
                next.setPrerequisiteQuestId("");
                save(next);
            }
        }
        quest.setNextQuestId("");
        save(quest);
    }

    /**
     * Removes both the cached entry and the database row, so the quest reads as NOT_STARTED again
     * with counts lost and no cooldown left.
     */
    public void abandonQuest(Player player, String questId) {
        UUID uuid = player.getUniqueId();
        Map<String, PlayerQuestProgress> map = playerCache.get(uuid);
        if (map != null) map.remove(questId);
        plugin.getDatabase().deleteQuestRecord(uuid, questId);
        Quest q = quests.get(questId);
        plugin.getMessages().send(player, "quest.abandoned",
                Map.of("name", q != null ? q.getDisplayName() : questId));
        plugin.getQuestTrackerHud().refreshPlayer(player);
    }

    /**
     * Same as abandoning, including the "abandoned" message.
     */
    public void resetQuest(Player player, String questId) {
        abandonQuest(player, questId);
    }

    // ---------- objective callbacks ----------

    public void onNpcInteract(Player player, NpcData npc) {
        // A talk_npc objective for this NPC adds 1. A deliver_item objective with target
        // "npcId:material" takes up to the missing amount from the inventory, and the number of
        // items actually removed is the progress added.
        advanceActiveObjectives(player, (quest, obj, prog) -> {
            if (BuiltInObjectives.TALK_NPC.equals(obj.getTypeId()) && obj.getTarget().equalsIgnoreCase(npc.getId())) {
                return 1;
            }
            if (BuiltInObjectives.DELIVER_ITEM.equals(obj.getTypeId())) {
                // For example, target "smith:IRON_INGOT" with amount 5 and count 2 needs 3; if the
                // player holds 2, both are taken and 2 is added.
                String[] parts = obj.getTarget().split(":");
                if (parts.length == 2 && parts[0].trim().equalsIgnoreCase(npc.getId())) {
                    Material mat = Material.matchMaterial(parts[1].trim());
                    if (mat == null) return 0;
                    int need = obj.getAmount() - prog.getCount(obj.getId());
                    if (need <= 0) return 0;
                    return removeUpTo(player, mat, need);
                }
            }
            return 0;
        });
    }

    public void onCutsceneWatched(Player player, String cutsceneId) {
        // Watching the cutscene returns the full amount, so the objective is done in one event.
        advanceActiveObjectives(player, (quest, obj, prog) ->
                BuiltInObjectives.WATCH_CUTSCENE.equals(obj.getTypeId()) && obj.getTarget().equalsIgnoreCase(cutsceneId)
                        ? obj.getAmount() : 0);
    }

    public void onEntityKill(Player player, EntityType type) {
        // Matches the entity type's enum name case-insensitively, one point per kill.
        advanceActiveObjectives(player, (quest, obj, prog) ->
                BuiltInObjectives.KILL_MOB.equals(obj.getTypeId()) && obj.getTarget().equalsIgnoreCase(type.name()) ? 1 : 0);
    }

    public void onBlockBreak(Player player, Material mat) {
        advanceActiveObjectives(player, (quest, obj, prog) ->
                BuiltInObjectives.BREAK_BLOCK.equals(obj.getTypeId()) && obj.getTarget().equalsIgnoreCase(mat.name()) ? 1 : 0);
    }

    public void onBlockPlace(Player player, Material mat) {
        advanceActiveObjectives(player, (quest, obj, prog) ->
                BuiltInObjectives.PLACE_BLOCK.equals(obj.getTypeId()) && obj.getTarget().equalsIgnoreCase(mat.name()) ? 1 : 0);
    }

    public void onPlayerMove(Player player, Location to) {
        advanceActiveObjectives(player, (quest, obj, prog) -> {
            // Only reach_location objectives that have a location take part; a different world
            // never matches.
            if (!BuiltInObjectives.REACH_LOCATION.equals(obj.getTypeId()) || obj.getLocation() == null) return 0;
            if (to.getWorld() == null || !to.getWorld().equals(obj.getLocation().getWorld())) return 0;
            double r = obj.getRadius();
            // Squared distances avoid a square root. With the default radius 4.0, the player must
            // be within 16 squared blocks, and then the full amount is returned.
            if (to.distanceSquared(obj.getLocation()) <= r * r) return obj.getAmount();
            return 0;
        });
    }

    /**
     * Returns how much to add to an objective for the current event; zero or a negative value
     * means no change.
     */
    @FunctionalInterface
    private interface ObjectiveDeltaEvaluator {
        int delta(Quest quest, QuestObjective obj, PlayerQuestProgress prog);
    }

    /**
     * Iterates a snapshot of the player's progress entries. Objectives already at their amount are
     * skipped, so a deliver_item objective never takes items once it is full.
     */
    private void advanceActiveObjectives(Player player, ObjectiveDeltaEvaluator evaluator) {
        Map<String, PlayerQuestProgress> map = playerCache.get(player.getUniqueId());
        if (map == null || map.isEmpty()) return;
        List<Quest> toComplete = new ArrayList<>();
        boolean anyChanged = false;
        for (PlayerQuestProgress prog : List.copyOf(map.values())) {
            if (prog.getStatus() != QuestStatus.ACTIVE) continue;
            Quest quest = quests.get(prog.getQuestId());
            if (quest == null) continue;
            boolean changed = false;
            for (QuestObjective obj : quest.getObjectives()) {
                if (prog.getCount(obj.getId()) >= obj.getAmount()) continue;
                int delta = evaluator.delta(quest, obj, prog);
                if (delta <= 0) continue;
                // The objective's amount is passed along with delta so progress is tied to the
                // target count.
                prog.increment(obj.getId(), delta, obj.getAmount());
                changed = true;
            }
            if (changed) {
                anyChanged = true;
                saveRecord(player.getUniqueId(), prog);
                // Ready quests are collected and completed only after the loop, so every progress
                // record is saved first.
                if (isReadyToComplete(player, quest.getId())) toComplete.add(quest);
            }
        }
        // At most one HUD refresh per event, however many quests changed.
        if (anyChanged) {
            plugin.getQuestTrackerHud().refreshPlayer(player);
        }
        for (Quest ready : toComplete) completeQuestNow(player, ready);
    }

    /**
     * Scans inventory slots in order and takes from matching stacks until maxRemove is reached.
     * For example, needing 5 from stacks of 3 and 4 clears the first, leaves 2 in the second and
     * returns 5.
     */
    private static int removeUpTo(Player player, Material mat, int maxRemove) {
        int remaining = maxRemove;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != mat) continue;
            int take = Math.min(remaining, item.getAmount());
            remaining -= take;
            if (take >= item.getAmount()) {
                contents[i] = null;
            } else {
                item.setAmount(item.getAmount() - take);
            }
        }
        // The edited array is written back so the removals take effect in the inventory.
        player.getInventory().setContents(contents);
        return maxRemove - remaining;
    }

    /**
     * Status is stored as the enum name, the form loadPlayer parses back.
     */
    private void saveRecord(UUID uuid, PlayerQuestProgress prog) {
        plugin.getDatabase().saveQuestRecord(uuid, new PlayerDatabase.QuestRecord(
                prog.getQuestId(), prog.getStatus().name(), prog.getObjectiveCounts(),
                prog.getStartedAt(), prog.getCompletedAt()));
    }

    // ---------- (de)serialization ----------

    public static Quest loadFromFile(String id, File file) {
        return deserialize(id, YamlConfiguration.loadConfiguration(file));
    }

    /**
     * Missing keys fall back to defaults: the display name to the id, strings to "", an
     * objective's type to talk_npc, its amount to 1 and its radius to 4.0.
     */
    public static Quest deserialize(String id, ConfigurationSection yaml) {
        Quest q = new Quest(id);
        q.setDisplayName(yaml.getString("display-name", id));
        q.setDescription(yaml.getString("description", ""));
        q.setPrerequisiteQuestId(yaml.getString("prerequisite-quest", ""));
        q.setNextQuestId(yaml.getString("next-quest-id", ""));
        q.setAutoStartNextQuest(yaml.getBoolean("auto-start-next-quest", false));
        q.setPermission(yaml.getString("permission", ""));
        q.setRepeatable(yaml.getBoolean("repeatable", false));
        q.setCooldownSeconds(yaml.getLong("cooldown-seconds", 0));
        q.setAcceptCutsceneId(yaml.getString("accept-cutscene", ""));
        q.setCompleteCutsceneId(yaml.getString("complete-cutscene", ""));

        ConfigurationSection objSec = yaml.getConfigurationSection("objectives");
        if (objSec != null) {
            for (String objId : objSec.getKeys(false)) {
                ConfigurationSection os = objSec.getConfigurationSection(objId);
                // Entries under objectives that are not sections are skipped.
                if (os == null) continue;
                QuestObjective obj = new QuestObjective(objId);
                obj.setTypeId(os.getString("type", BuiltInObjectives.TALK_NPC));
                obj.setTarget(os.getString("target", ""));
                obj.setAmount(os.getInt("amount", 1));
                obj.setDescription(os.getString("description", ""));
                // Location is null when the section is absent; only reach_location objectives use
                // it.
                obj.setLocation(LocationCodec.read(os.getConfigurationSection("location")));
                obj.setRadius(os.getDouble("radius", 4.0));
                q.getObjectives().add(obj);
            }
        }

        ConfigurationSection rewSec = yaml.getConfigurationSection("reward");
        // Without a reward section the quest's own reward object is left unchanged.
        if (rewSec != null) {
            QuestReward r = q.getReward();
            r.setXp(rewSec.getInt("xp", 0));
            r.setMoney(rewSec.getDouble("money", 0));
            r.setCommands(rewSec.getStringList("commands"));
            r.setCompletionTitle(rewSec.getString("completion-title", "<gold><bold>Quest Completed!</bold></gold>"));
            r.setCompletionSound(rewSec.getString("completion-sound", "UI_TOAST_CHALLENGE_COMPLETE"));
            ConfigurationSection itemsSec = rewSec.getConfigurationSection("items");
            if (itemsSec != null) {
                for (String key : itemsSec.getKeys(false)) {
                    // Items are read under whatever keys the file uses; entries that are not item
                    // stacks are skipped.
                    ItemStack item = itemsSec.getItemStack(key);
                    if (item != null) r.getItems().add(item);
                }
            }
        }
        return q;
    }

    /**
     * Writes the same keys that deserialize reads.
     */
    public static void serialize(Quest q, YamlConfiguration yaml) {
        yaml.set("display-name", q.getDisplayName());
        yaml.set("description", q.getDescription());
        yaml.set("prerequisite-quest", q.getPrerequisiteQuestId());
        yaml.set("next-quest-id", q.getNextQuestId());
        yaml.set("auto-start-next-quest", q.isAutoStartNextQuest());
        yaml.set("permission", q.getPermission());
        yaml.set("repeatable", q.isRepeatable());
        yaml.set("cooldown-seconds", q.getCooldownSeconds());
        yaml.set("accept-cutscene", q.getAcceptCutsceneId());
        yaml.set("complete-cutscene", q.getCompleteCutsceneId());

        // Clears the section first, so a reused configuration does not keep objectives that were
        // removed from the quest.
        yaml.set("objectives", null);
        for (QuestObjective obj : q.getObjectives()) {
            ConfigurationSection os = yaml.createSection("objectives." + obj.getId());
            os.set("type", obj.getTypeId());
            os.set("target", obj.getTarget());
            os.set("amount", obj.getAmount());
            os.set("description", obj.getDescription());
            // Radius is written only with a location; without one it reloads as the default 4.0.
            if (obj.getLocation() != null) {
                LocationCodec.write(os.createSection("location"), obj.getLocation());
                os.set("radius", obj.getRadius());
            }
        }

        ConfigurationSection rewSec = yaml.createSection("reward");
        QuestReward r = q.getReward();
        rewSec.set("xp", r.getXp());
        rewSec.set("money", r.getMoney());
        rewSec.set("commands", r.getCommands());
        rewSec.set("completion-title", r.getCompletionTitle());
        rewSec.set("completion-sound", r.getCompletionSound());
        ConfigurationSection itemsSec = rewSec.createSection("items");
        // Items are stored under keys "0", "1", …, in list order.
        for (int i = 0; i < r.getItems().size(); i++) {
            itemsSec.set(String.valueOf(i), r.getItems().get(i));
        }
    }
}
