/*
 * Keeps per-player state in the SQLite file players.db: quest progress (the objective counts as a
 * JSON object), quest tracker settings, trigger firings, the snapshot that restores a player after
 * an interrupted cutscene, and the cutscenes each player has watched. Every call runs synchronously
 * on the caller's thread over one connection, so a read always sees earlier writes. Only init
 * throws; later SQL errors are logged and reads then return empty results.
 */
package ru.aldaro.storage;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.bukkit.GameMode;
import org.bukkit.Location;

/**
 * Each public method builds one SQL statement and passes it to update, which binds its arguments
 * in order, or to query, which binds the player's UUID and turns the rows into a result through a
 * Rows callback. init must run before any other call, because connection stays null until it does.
 * Every save uses INSERT OR REPLACE on the table's primary key, so saving twice for the same
 * player and id overwrites the row instead of adding one. The nested records are the row shapes
 * that callers read and write.
 */
public final class PlayerDatabase {

    /**
     * One quest_progress row. progress is written as JSON on save and parsed back on load, and a
     * NULL column is read as an empty map.
     */
    public record QuestRecord(String questId, String status, Map<String, Integer> progress,
                              long startedAt, long completedAt) {}

    /**
     * When the player has no row, trackedQuestId is null and trackerMode is the default passed in
     * by the caller.
     */
    public record PlayerSettings(String trackedQuestId, String trackerMode) {}

    /**
     * triggerId is also the key of the map that loadPlayerTriggers returns.
     */
    public record TriggerRecord(String triggerId, long lastTriggeredAt, int count) {}

    /**
     * gameMode holds the enum constant's name, and the two flags are stored as integer columns, 1
     * for true and 0 for false.
     */
    public record RecoverySnapshot(String world, double x, double y, double z, float yaw, float pitch,
                                   String gameMode, boolean allowFlight, boolean flying) {}

    private static final Gson GSON = new Gson();
    /**
     * The TypeToken keeps the generic type, so Gson parses the JSON object into Integer values and
     * not the Doubles it would produce for an untyped map.
     */
    private static final Type PROGRESS_TYPE = new TypeToken<Map<String, Integer>>() {}.getType();

    /**
     * Reads a whole ResultSet into one result. An SQLException thrown here is caught by query,
     * which then returns its fallback.
     */
    private interface Rows<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private final File file;
    private final Logger logger;
    private Connection connection;

    public PlayerDatabase(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    public void init() throws SQLException {
        // The SQLite driver creates the database file itself if it is missing, so only the parent
        // directory has to exist.
        file.getParentFile().mkdirs();
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        // IF NOT EXISTS lets init run again on an existing file. The composite primary keys allow
        // one row per player and quest, trigger or cutscene.
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS quest_progress (uuid TEXT NOT NULL, quest_id TEXT NOT NULL,"
                    + " status TEXT, progress TEXT, started_at INTEGER, completed_at INTEGER, PRIMARY KEY (uuid, quest_id))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS player_settings (uuid TEXT PRIMARY KEY, tracked_quest TEXT,"
                    + " tracker_mode TEXT)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS trigger_progress (uuid TEXT NOT NULL, trigger_id TEXT NOT NULL,"
                    + " last_triggered_at INTEGER, count INTEGER, PRIMARY KEY (uuid, trigger_id))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS cutscene_recovery (uuid TEXT PRIMARY KEY, world TEXT, x REAL,"
                    + " y REAL, z REAL, yaw REAL, pitch REAL, game_mode TEXT, allow_flight INTEGER, flying INTEGER)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS watched_cutscenes (uuid TEXT NOT NULL, cutscene_id TEXT NOT NULL,"
                    + " watched_at INTEGER, PRIMARY KEY (uuid, cutscene_id))");
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Failed to close players.db", e);
        }
    }

    // ---------- quests ----------

    public List<QuestRecord> loadPlayerQuests(UUID uuid) {
        return query("SELECT quest_id, status, progress, started_at, completed_at FROM quest_progress WHERE uuid = ?",
                uuid, rs -> {
                    List<QuestRecord> list = new ArrayList<>();
                    while (rs.next()) {
                        // A NULL progress column gives a null string, and Gson returns null for
                        // it, which the check below replaces with an empty map.
                        Map<String, Integer> progress = GSON.fromJson(rs.getString(3), PROGRESS_TYPE);
                        // getLong reads a NULL timestamp as 0.
                        list.add(new QuestRecord(rs.getString(1), rs.getString(2),
                                progress != null ? progress : new HashMap<>(), rs.getLong(4), rs.getLong(5)));
                    }
                    return list;
                }, List.of());
    }

    public void saveQuestRecord(UUID uuid, QuestRecord rec) {
        update("INSERT OR REPLACE INTO quest_progress (uuid, quest_id, status, progress, started_at, completed_at)"
                        + " VALUES (?, ?, ?, ?, ?, ?)",
                uuid.toString(), rec.questId(), rec.status(), GSON.toJson(rec.progress()), rec.startedAt(), rec.completedAt());
    }

    public void deleteQuestRecord(UUID uuid, String questId) {
        update("DELETE FROM quest_progress WHERE uuid = ? AND quest_id = ?", uuid.toString(), questId);
    }

    // ---------- tracker settings ----------

    /**
     * A player with no stored mode gets the given default.
     */
    public PlayerSettings loadSettings(UUID uuid, String defaultTrackerMode) {
        return query("SELECT tracked_quest, tracker_mode FROM player_settings WHERE uuid = ?", uuid, rs -> {
            // No stored row: no tracked quest, and the default tracker mode.
            if (!rs.next()) return new PlayerSettings(null, defaultTrackerMode);
            String mode = rs.getString(2);
            return new PlayerSettings(rs.getString(1), mode != null ? mode : defaultTrackerMode);
        }, new PlayerSettings(null, defaultTrackerMode));
    }

    public void saveSettings(UUID uuid, PlayerSettings settings) {
        update("INSERT OR REPLACE INTO player_settings (uuid, tracked_quest, tracker_mode) VALUES (?, ?, ?)",
                uuid.toString(), settings.trackedQuestId(), settings.trackerMode());
    }

    // ---------- triggers ----------

    public Map<String, TriggerRecord> loadPlayerTriggers(UUID uuid) {
        return query("SELECT trigger_id, last_triggered_at, count FROM trigger_progress WHERE uuid = ?", uuid, rs -> {
            Map<String, TriggerRecord> map = new HashMap<>();
            while (rs.next()) {
                // The primary key on (uuid, trigger_id) rules out two rows with the same id for
                // one player, so put never overwrites an entry here.
                map.put(rs.getString(1), new TriggerRecord(rs.getString(1), rs.getLong(2), rs.getInt(3)));
            }
            return map;
        }, Map.of());
    }

    public void savePlayerTrigger(UUID uuid, TriggerRecord rec) {
        update("INSERT OR REPLACE INTO trigger_progress (uuid, trigger_id, last_triggered_at, count) VALUES (?, ?, ?, ?)",
                uuid.toString(), rec.triggerId(), rec.lastTriggeredAt(), rec.count());
    }

    public void deletePlayerTrigger(UUID uuid, String triggerId) {
        update("DELETE FROM trigger_progress WHERE uuid = ? AND trigger_id = ?", uuid.toString(), triggerId);
    }

    // ---------- cutscenes ----------

    public void saveRecoverySnapshot(UUID uuid, Location loc, GameMode gameMode, boolean allowFlight, boolean flying) {
        // loc must have a world, since its name is stored. Yaw and pitch go into REAL columns and
        // are read back with getFloat.
        update("INSERT OR REPLACE INTO cutscene_recovery (uuid, world, x, y, z, yaw, pitch, game_mode, allow_flight, flying)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uuid.toString(), loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch(),
                gameMode.name(), allowFlight ? 1 : 0, flying ? 1 : 0);
    }

    public RecoverySnapshot loadRecoverySnapshot(UUID uuid) {
        // Returns null both when the player has no snapshot and when the query fails, because null
        // is also the fallback.
        return query("SELECT world, x, y, z, yaw, pitch, game_mode, allow_flight, flying FROM cutscene_recovery WHERE uuid = ?",
                uuid, rs -> rs.next()
                        ? new RecoverySnapshot(rs.getString(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4),
                                rs.getFloat(5), rs.getFloat(6), rs.getString(7), rs.getInt(8) != 0, rs.getInt(9) != 0)
                        : null, null);
    }

    public void deleteRecoverySnapshot(UUID uuid) {
        update("DELETE FROM cutscene_recovery WHERE uuid = ?", uuid.toString());
    }

    /**
     * Same as deleteRecoverySnapshot, since every call here is synchronous.
     */
    public void deleteRecoverySnapshotSync(UUID uuid) {
        deleteRecoverySnapshot(uuid);
    }

    public void markCutsceneWatched(UUID uuid, String cutsceneId) {
        // Replacing the row keeps one entry per cutscene, and watched_at holds the latest viewing.
        // For example, two viewings leave one row stamped with the second time.
        update("INSERT OR REPLACE INTO watched_cutscenes (uuid, cutscene_id, watched_at) VALUES (?, ?, ?)",
                uuid.toString(), cutsceneId, System.currentTimeMillis());
    }

    // ---------- helpers ----------

    private void update(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first placeholder. setObject
            // picks the SQL type from each Java value, such as String, Double or Integer.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            // The error is logged with the SQL text and not rethrown, so the caller is not told
            // that the write failed.
            logger.log(Level.WARNING, "players.db update failed: " + sql, e);
        }
    }

    private <T> T query(String sql, UUID uuid, Rows<T> rows, T fallback) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Every query in this class has exactly one placeholder, the player's UUID as text,
            // matching how update stores it.
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rows.read(rs);
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "players.db query failed: " + sql, e);
            // The fallback differs per caller: an empty immutable list or map, a default settings
            // record, or null.
            return fallback;
        }
    }
}
