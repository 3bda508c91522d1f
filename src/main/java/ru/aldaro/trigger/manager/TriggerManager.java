/*
 * Keeps every trigger in an insertion-ordered map loaded from one YAML file per trigger in the
 * plugin's triggers folder, and writes a trigger back through serialize on each save. tryFire is
 * the runtime entry point: it checks the enabled flag, cutscene playback, permission, required
 * quest status and extra conditions, then per-player once-only and cooldown records held in a
 * per-UUID cache. When every check passes, it records the firing in the cache and database and
 * runs executeActions. loadPlayer fills the cache from the database; for a player never loaded,
 * tryFire starts from an empty map and treats every trigger as never fired. The static deserialize
 * and serialize define the file layout.
 */
package ru.aldaro.trigger.manager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.quest.model.QuestStatus;
import ru.aldaro.quest.objectives.BuiltInObjectives;
import ru.aldaro.storage.PlayerDatabase;
import ru.aldaro.trigger.model.TriggerCondition;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.trigger.model.TriggerShape;
import ru.aldaro.util.PlaceholderResolver;
import ru.aldaro.util.SoundUtil;
import ru.aldaro.util.TextUtil;

/**
 * Центральный сервис триггеров: хранение, условия, кулдауны и выполнение действий.
 *
 * <p>Ключевые точки расширения:
 * <ul>
 *   <li>{@link TriggerData#getConditions()} — произвольный набор условий;</li>
 *   <li>{@link TriggerData#getCutsceneId()} — запуск катсцены;</li>
 *   <li>{@link TriggerData#getDialogueId()} — запуск диалога;</li>
 *   <li>{@link TriggerData#getCommands()} — пользовательские команды (console или от игрока).</li>
 * </ul>
 * </p>
 */
public final class TriggerManager {

    private final AldaRoPlugin plugin;
    private final File folder;
    /**
     * Keyed by trigger ID; LinkedHashMap keeps load and creation order, which getAll() and the
     * list menu follow.
     */
    private final Map<String, TriggerData> triggers = new LinkedHashMap<>();
    /**
     * Per player UUID, the last firing record of each trigger ID, mirrored in the database.
     */
    private final Map<UUID, Map<String, PlayerDatabase.TriggerRecord>> playerCache = new HashMap<>();

    public TriggerManager(AldaRoPlugin plugin) {
        this.plugin = plugin;
        // The folder is created up front so later listFiles and save calls have a directory to
        // use.
        this.folder = new File(plugin.getDataFolder(), "triggers");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public void loadAll() {
        // Cleared first so a reload also drops triggers whose files were removed.
        triggers.clear();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // The ID is the file name minus the four characters of ".yml", so "intro.yml"
                // gives "intro". A file that fails to parse is logged and skipped, and the other
                // files still load.
                String id = file.getName().substring(0, file.getName().length() - 4);
                try {
                    triggers.put(id, deserialize(id, YamlConfiguration.loadConfiguration(file)));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to load trigger " + file.getName(), e);
                }
            }
        }
        plugin.getLogger().info("Loaded triggers: " + triggers.size());
    }

    /**
     * Replaces any trigger with the same ID, so callers such as the list menu check exists()
     * first.
     */
    public TriggerData create(String id, String world, double x, double y, double z) {
        TriggerData td = new TriggerData(id);
        td.setShape(TriggerShape.SPHERE);
        td.setCenter(world, x, y, z);
        // The box is built around the floored position so it is ready if the shape is switched: x
        // 10.7, y 64.2 gives x 8 to 12 and y 64 to 67.
        td.setBox(world, Math.floor(x) - 2, Math.floor(y), Math.floor(z) - 2, Math.floor(x) + 2, Math.floor(y) + 3, Math.floor(z) + 2);
        save(td);
        return td;
    }

    public void save(TriggerData td) {
        // The map is updated before the disk write, so a failed write still leaves the change live
        // in memory until the next loadAll.
        triggers.put(td.getId(), td);
        File file = new File(folder, td.getId() + ".yml");
        YamlConfiguration yaml = new YamlConfiguration();
        serialize(td, yaml);
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save trigger " + td.getId(), e);
        }
    }

    public boolean delete(String id) {
        TriggerData removed = triggers.remove(id);
        // The file is touched only when the ID was actually loaded; otherwise nothing is deleted
        // and false is returned.
        if (removed == null) return false;
        File file = new File(folder, id + ".yml");
        if (file.exists()) {
            file.delete();
        }
        return true;
    }

    public TriggerData get(String id) {
        return triggers.get(id);
    }

    public boolean exists(String id) {
        return triggers.containsKey(id);
    }

    public Collection<TriggerData> getAll() {
        // A read-only view of the live map rather than a copy, so later saves and deletes show
        // through it.
        return Collections.unmodifiableCollection(triggers.values());
    }

    public void loadPlayer(Player player) {
        // Copied into a mutable HashMap because tryFire and resetPlayerTrigger change entries in
        // it.
        playerCache.put(player.getUniqueId(), new HashMap<>(plugin.getDatabase().loadPlayerTriggers(player.getUniqueId())));
    }

    public void unloadPlayer(Player player) {
        playerCache.remove(player.getUniqueId());
    }

    private void executeActions(Player player, TriggerData td) {
        // Every text action and command can use the trigger_name placeholder. Actions run in a
        // fixed order: message, title, sound, commands, quest, dialogue, cutscene.
        Map<String, String> ctx = Map.of("trigger_name", td.getDisplayName());

        if (!td.getMessage().isEmpty()) {
            String msg = plugin.getPlaceholderResolver().resolve(player, td.getMessage(), ctx);
            player.sendMessage(TextUtil.parse(msg));
        }
        // The title is shown when either part is set; the empty part is shown as empty text.
        // Fade-in is 0.3 s, stay 2 s and fade-out 0.4 s.
        if (!td.getTitle().isEmpty() || !td.getSubtitle().isEmpty()) {
            player.showTitle(Title.title(
                    TextUtil.parse(plugin.getPlaceholderResolver().resolve(player, td.getTitle(), ctx)),
                    TextUtil.parse(plugin.getPlaceholderResolver().resolve(player, td.getSubtitle(), ctx)),
                    Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(2), Duration.ofMillis(400))
            ));
        }
        if (!td.getSound().isEmpty()) {
            SoundUtil.play(player, td.getSound(), 1.0f, 1.0f);
        }

        for (String cmd : td.getCommands()) {
            if (cmd == null || cmd.isBlank()) continue;
            String resolved = plugin.getPlaceholderResolver().resolve(player, cmd, ctx);
            // Placeholders are resolved before the prefix check. "player:" runs the rest, trimmed,
            // as the player; anything else runs from the console with one leading slash removed,
            // so "/say hi" runs "say hi".
            if (resolved.startsWith("player:")) {
                player.performCommand(resolved.substring("player:".length()).trim());
            } else {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        resolved.startsWith("/") ? resolved.substring(1) : resolved);
            }
        }

        if (!td.getQuestId().isEmpty()) {
            plugin.getQuestManager().tryStartQuest(player, td.getQuestId(), false);
        }

        if (!td.getDialogueId().isEmpty()) {
            // Unknown dialogue or cutscene IDs are skipped without a message.
            Dialogue dlg = plugin.getDialogueManager().get(td.getDialogueId());
            if (dlg != null) {
                plugin.getDialogueManager().open(player, dlg, null);
            }
        }

        if (!td.getCutsceneId().isEmpty()) {
            Cutscene cs = plugin.getCutsceneManager().get(td.getCutsceneId());
            if (cs != null) {
                plugin.getCutscenePlayer().play(player, cs);
            }
        }
    }

    /**
     * Runs the actions without any permission, quest, condition, cooldown or once-only check, and
     * writes no firing record.
     */
    public void testFireForAdmin(Player player, TriggerData td) {
        if (player == null || td == null) return;
        executeActions(player, td);
    }

    /**
     * Removing the record from both the cache and the database lets once-only and cooldown checks
     * start fresh for this player.
     */
    public void resetPlayerTrigger(Player player, String triggerId) {
        Map<String, PlayerDatabase.TriggerRecord> map = playerCache.get(player.getUniqueId());
        if (map != null) {
            map.remove(triggerId);
        }
        plugin.getDatabase().deletePlayerTrigger(player.getUniqueId(), triggerId);
    }

    public boolean matchesCondition(Player player, TriggerCondition cond) {
        // A null player or condition counts as passed. The argument is trimmed and null becomes
        // empty. An empty argument passes every type except QUEST_ACTIVE, QUEST_READY and
        // QUEST_COMPLETED, which need a quest ID.
        if (player == null || cond == null) return true;
        String a = cond.getArgument() == null ? "" : cond.getArgument().trim();
        return switch (cond.getType()) {
            case QUEST_NOT_STARTED -> a.isEmpty()
                    || plugin.getQuestManager().getStatus(player.getUniqueId(), a) == QuestStatus.NOT_STARTED;
            case QUEST_ACTIVE -> !a.isEmpty()
                    && plugin.getQuestManager().getStatus(player.getUniqueId(), a) == QuestStatus.ACTIVE;
            case QUEST_READY -> !a.isEmpty()
                    && plugin.getQuestManager().getStatus(player.getUniqueId(), a) == QuestStatus.ACTIVE
                    && plugin.getQuestManager().isReadyToComplete(player, a);
            case QUEST_COMPLETED -> !a.isEmpty()
                    && plugin.getQuestManager().getStatus(player.getUniqueId(), a) == QuestStatus.COMPLETED;
            case HAS_PERMISSION -> a.isEmpty() || player.hasPermission(a);
            case HAS_ITEM -> {
                if (a.isEmpty()) yield true;
                // Format is MATERIAL or MATERIAL:count; "DIAMOND:5" needs five. A count below 1
                // becomes 1, and an unparsable count keeps the default of 1.
                String[] parts = a.split(":");
                String mat = parts[0].trim();
                int req = 1;
                if (parts.length >= 2) {
                    try { req = Math.max(1, Integer.parseInt(parts[1].trim())); } catch (NumberFormatException ignored) {}
                }
                yield BuiltInObjectives.countMaterial(player, mat) >= req;
            }
            case HOLDING_ITEM -> {
                if (a.isEmpty()) yield true;
                // An unknown material name fails the condition instead of passing it.
                Material m = Material.matchMaterial(a.toUpperCase(Locale.ROOT));
                if (m == null) yield false;
                ItemStack hand = player.getInventory().getItemInMainHand();
                yield !hand.getType().isAir() && hand.getType() == m;
            }
            case TIME_OF_DAY -> matchesTimePeriod(player.getWorld().getTime(), a);
            case MIN_LEVEL -> {
                try {
                    // A non-numeric level fails the condition; an empty one means level 0, which
                    // any player meets.
                    int lvl = a.isEmpty() ? 0 : Integer.parseInt(a);
                    yield player.getLevel() >= lvl;
                } catch (NumberFormatException e) { yield false; }
            }
            case MIN_MONEY -> {
                // Without an available Vault economy this condition always fails. A comma is
                // accepted as the decimal separator, so "12,5" means 12.5.
                if (!plugin.getVaultHook().isAvailable()) yield false;
                try {
                    double amt = a.isEmpty() ? 0 : Double.parseDouble(a.replace(',', '.'));
                    yield plugin.getVaultHook().getBalance(player) >= amt;
                } catch (NumberFormatException e) { yield false; }
            }
            // Compared with the game mode enum name ignoring case, so "creative" matches CREATIVE.
            case GAME_MODE -> a.isEmpty() || player.getGameMode().name().equalsIgnoreCase(a);
        };
    }

    public static boolean matchesTimePeriod(long worldTime, String target) {
        // A blank target matches any time. Only MORNING, DAY, EVENING and NIGHT can match, and
        // only when they equal the period that formatTimePeriod gives for the world time; any
        // other word never matches.
        if (target == null || target.isBlank()) return true;
        String norm = target.trim().toUpperCase(Locale.ROOT);
        String period = PlaceholderResolver.formatTimePeriod(worldTime).toUpperCase(Locale.ROOT);
        return switch (norm) {
            case "MORNING", "DAY", "EVENING", "NIGHT" -> norm.equals(period);
            default -> false;
        };
    }

    public static TriggerData deserialize(String id, ConfigurationSection yaml) {
        // Missing keys fall back to display name = ID, enabled, SPHERE, world "world", radius 3.5,
        // a 10 s cooldown and required status ACTIVE. An unknown shape or status name falls back
        // the same way, and missing box or center coordinates read as 0.
        TriggerData td = new TriggerData(id);
        td.setDisplayName(yaml.getString("display-name", id));
        td.setEnabled(yaml.getBoolean("enabled", true));
        try {
            td.setShape(TriggerShape.valueOf(yaml.getString("shape", "SPHERE").trim().toUpperCase()));
        } catch (IllegalArgumentException e) {
            td.setShape(TriggerShape.SPHERE);
        }

        td.setWorldName(yaml.getString("world", "world"));
        td.setBox(td.getWorldName(),
                yaml.getDouble("box.x1"), yaml.getDouble("box.y1"), yaml.getDouble("box.z1"),
                yaml.getDouble("box.x2"), yaml.getDouble("box.y2"), yaml.getDouble("box.z2"));
        td.setCenter(td.getWorldName(),
                yaml.getDouble("center.x"), yaml.getDouble("center.y"), yaml.getDouble("center.z"));
        td.setRadius(yaml.getDouble("radius", 3.5));
        td.setOncePerPlayer(yaml.getBoolean("once-per-player", false));
        td.setCooldownSeconds(yaml.getLong("cooldown-seconds", 10));

        td.setRequiredPermission(yaml.getString("required-permission", ""));
        td.setRequiredQuestId(yaml.getString("required-quest-id", ""));
        try {
            td.setRequiredQuestStatus(QuestStatus.valueOf(yaml.getString("required-quest-status", "ACTIVE").trim().toUpperCase()));
        } catch (IllegalArgumentException e) {
            td.setRequiredQuestStatus(QuestStatus.ACTIVE);
        }

        List<TriggerCondition> conds = new ArrayList<>();
        // Entries without a type or with an unknown type are dropped silently, so a misspelt type
        // removes that condition. The argument is stringified, so a YAML number 5 becomes "5".
        for (Map<?, ?> raw : yaml.getMapList("conditions")) {
            Object tObj = raw.get("type");
            Object aObj = raw.get("argument");
            if (tObj == null) continue;
            try {
                TriggerCondition.ConditionType type = TriggerCondition.ConditionType.valueOf(tObj.toString().trim().toUpperCase(Locale.ROOT));
                conds.add(new TriggerCondition(type, aObj == null ? "" : aObj.toString()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        td.setConditions(conds);

        td.setCutsceneId(yaml.getString("actions.cutscene-id", ""));
        td.setDialogueId(yaml.getString("actions.dialogue-id", ""));
        td.setQuestId(yaml.getString("actions.quest-id", ""));
        td.setMessage(yaml.getString("actions.message", ""));
        td.setTitle(yaml.getString("actions.title", ""));
        td.setSubtitle(yaml.getString("actions.subtitle", ""));
        td.setSound(yaml.getString("actions.sound", ""));
        td.setCommands(yaml.getStringList("actions.commands"));

        return td;
    }

    public static void serialize(TriggerData td, YamlConfiguration yaml) {
        // Writes exactly the keys deserialize reads. save() always passes a fresh
        // YamlConfiguration, so the file has no stale keys.
        yaml.set("display-name", td.getDisplayName());
        yaml.set("enabled", td.isEnabled());
        yaml.set("shape", td.getShape().name());
        yaml.set("world", td.getWorldName());
        yaml.set("box.x1", td.getX1());
        yaml.set("box.y1", td.getY1());
        yaml.set("box.z1", td.getZ1());
        yaml.set("box.x2", td.getX2());
        yaml.set("box.y2", td.getY2());
        yaml.set("box.z2", td.getZ2());
        yaml.set("center.x", td.getCx());
        yaml.set("center.y", td.getCy());
        yaml.set("center.z", td.getCz());
        yaml.set("radius", td.getRadius());
        yaml.set("once-per-player", td.isOncePerPlayer());
        yaml.set("cooldown-seconds", td.getCooldownSeconds());

        yaml.set("required-permission", td.getRequiredPermission());
        yaml.set("required-quest-id", td.getRequiredQuestId());
        yaml.set("required-quest-status", td.getRequiredQuestStatus().name());
        List<Map<String, String>> condList = new ArrayList<>();
        for (TriggerCondition c : td.getConditions()) {
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("type", c.getType().name());
            entry.put("argument", c.getArgument());
            condList.add(entry);
        }
        yaml.set("conditions", condList);

        yaml.set("actions.cutscene-id", td.getCutsceneId());
        yaml.set("actions.dialogue-id", td.getDialogueId());
        yaml.set("actions.quest-id", td.getQuestId());
        yaml.set("actions.message", td.getMessage());
        yaml.set("actions.title", td.getTitle());
        yaml.set("actions.subtitle", td.getSubtitle());
        yaml.set("actions.sound", td.getSound());
        yaml.set("actions.commands", td.getCommands());
    }

    /**
     * Базовый runtime-триггер:
     * <ul>
     *   <li>проверяет серверные условия;</li>
     *   <li>проверяет кулдаун/once-per-player;</li>
     *   <li>выполняет встроенные действия (диалог/катсцена/квест/сообщения/команды).</li>
     * </ul>
     */
    public boolean tryFire(Player player, TriggerData td) {
        // All gate checks come before the record is touched, so a failed check never starts a
        // cooldown or uses up a once-only trigger.
        if (player == null || td == null || !td.isEnabled()) return false;
        // Nothing fires while this player is watching a cutscene.
        if (plugin.getCutscenePlayer().isPlaying(player.getUniqueId())) return false;

        if (!td.getRequiredPermission().isEmpty() && !player.hasPermission(td.getRequiredPermission())) {
            return false;
        }

        if (!td.getRequiredQuestId().isEmpty()) {
            QuestStatus st = plugin.getQuestManager().getStatus(player.getUniqueId(), td.getRequiredQuestId());
            if (st != td.getRequiredQuestStatus()) return false;
        }

        for (TriggerCondition cond : td.getConditions()) {
            if (!matchesCondition(player, cond)) return false;
        }

        // computeIfAbsent covers players whose records were never loaded, giving them an empty
        // map.
        Map<String, PlayerDatabase.TriggerRecord> map = playerCache.computeIfAbsent(player.getUniqueId(), k -> new HashMap<>());
        PlayerDatabase.TriggerRecord rec = map.get(td.getId());
        long now = System.currentTimeMillis();
        if (rec != null) {
            // Once-only blocks after any earlier firing, whatever the cooldown. With a 10 s
            // cooldown and a last firing at 1,000,000 ms, the trigger is blocked while now is
            // below 1,010,000 ms. A cooldown of 0 or less disables the check.
            if (td.isOncePerPlayer() && rec.count() > 0) return false;
            if (td.getCooldownSeconds() > 0 && now - rec.lastTriggeredAt() < td.getCooldownSeconds() * 1000L) {
                return false;
            }
        }

        // The count increments from the previous record, or starts at 1. It is cached and saved
        // before the actions run, so the firing counts even if an action throws.
        int nextCount = rec == null ? 1 : rec.count() + 1;
        PlayerDatabase.TriggerRecord updated = new PlayerDatabase.TriggerRecord(td.getId(), now, nextCount);
        map.put(td.getId(), updated);
        plugin.getDatabase().savePlayerTrigger(player.getUniqueId(), updated);

        executeActions(player, td);
        return true;
    }
}
