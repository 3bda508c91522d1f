/*
 * Fills {key} and %key% tokens in text from a per-call map, then hands the result to
 * PlaceholderHook for PlaceholderAPI tokens. Each resolve call starts from the caller's extra
 * context, then adds player values (position, time, stats, balance, quest counts) and server-wide
 * values (real time, date, online counts). Because every built-in value goes in with putIfAbsent,
 * a key the caller supplies always wins. Messages and the quest count provider are optional and
 * set after construction. Without Messages the time period is in English, and without a provider
 * the quest tokens are left as written.
 */
package ru.aldaro.util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.aldaro.hooks.PlaceholderHook;
import ru.aldaro.hooks.VaultHook;

/**
 * Resolves context placeholders ({@code {player}}, {@code {world}},
 * {@code {x}}, etc.) plus plugin-owned time tokens. External PlaceholderAPI
 * ({@code %...%}) tokens are delegated to {@link PlaceholderHook} when present.
 */
public final class PlaceholderResolver {

    /**
     * 24-hour clock, so 14:05 rather than 2:05 PM.
     */
    private static final DateTimeFormatter REAL_TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter REAL_DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final VaultHook vaultHook;
    private final PlaceholderHook placeholderHook;
    /**
     * Null until setMessages is called; resolve checks it on every call.
     */
    private Messages messages;
    /**
     * Null until setQuestCountProvider is called; while null, {active_quests} and
     * {completed_quests} are left unreplaced.
     */
    private BiFunction<Player, String, Integer> questCountProvider;

    public PlaceholderResolver(VaultHook vaultHook, PlaceholderHook placeholderHook) {
        this.vaultHook = vaultHook;
        this.placeholderHook = placeholderHook;
    }

    public void setMessages(Messages messages) {
        this.messages = messages;
    }

    /** Provider for {@code {active_quests}} and {@code {completed_quests}}. */
    public void setQuestCountProvider(BiFunction<Player, String, Integer> provider) {
        this.questCountProvider = provider;
    }

    /** Simple {@code {key}} → value substitution but ALSO {@code %key%} for same map. */
    public static String resolveMap(String input, Map<String, String> values) {
        // With null input the method returns "", and with empty input or no values it returns the
        // input unchanged.
        if (input == null || input.isEmpty() || values == null || values.isEmpty()) {
            return input == null ? "" : input;
        }
        String result = input;
        // Entries are applied in map order, so a value that itself contains a token for a later
        // key gets that token replaced too.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // A null value becomes "", so the token is removed rather than printed as "null".
            String val = entry.getValue() != null ? entry.getValue() : "";
            result = result.replace("{" + entry.getKey() + "}", val);
            result = result.replace("%" + entry.getKey() + "%", val);
        }
        return result;
    }

    public static String formatMinecraftTime(long worldTime) {
        // The double modulo keeps negative times in 0..23999; for example, -1000 becomes 23000.
        long ticks = ((worldTime % 24000L) + 24000L) % 24000L;
        // Tick 0 is 06:00. For 13500 ticks, hours = (13+6)%24 = 19 and minutes = 500*60/1000 = 30,
        // giving "19:30". For 18000 ticks, (18+6)%24 gives "00:00".
        int hours = (int) (((ticks / 1000L) + 6L) % 24L);
        int minutes = (int) ((ticks % 1000L) * 60L / 1000L);
        return String.format("%02d:%02d", hours, minutes);
    }

    /** Translation key for a Minecraft time period. */
    public static String formatTimePeriodKey(long worldTime) {
        long ticks = ((worldTime % 24000L) + 24000L) % 24000L;
        // Morning wraps past tick 0 and covers 23000 to 3999, so 23500 is morning and 12000 is
        // evening.
        if (ticks < 4000L || ticks >= 23000L) return "common.time-period.morning";
        if (ticks < 11500L) return "common.time-period.day";
        if (ticks < 14000L) return "common.time-period.evening";
        return "common.time-period.night";
    }

    /** English period name, used when no {@link Messages} instance is set. */
    public static String formatTimePeriod(long worldTime) {
        // These thresholds match formatTimePeriodKey, so the English fallback and the localized
        // key always name the same period.
        long ticks = ((worldTime % 24000L) + 24000L) % 24000L;
        if (ticks < 4000L || ticks >= 23000L) return "morning";
        if (ticks < 11500L) return "day";
        if (ticks < 14000L) return "evening";
        return "night";
    }

    public String resolve(Player player, String text) {
        return resolve(player, text, Map.of());
    }

    public String resolve(Player player, String text, Map<String, String> extraContext) {
        if (text == null || text.isEmpty()) return "";

        Map<String, String> map = new LinkedHashMap<>();
        // Extra context goes in first so that the putIfAbsent calls below never overwrite a
        // caller-supplied value such as {world}.
        if (extraContext != null) map.putAll(extraContext);

        if (player != null) {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            map.putIfAbsent("name", player.getName());
            map.putIfAbsent("player", player.getName());
            map.putIfAbsent("displayname", TextUtil.plain(player.displayName()));
            // With no world, the name falls back to "world" and the time to 6000 ticks, which
            // gives "12:00" and the day period.
            map.putIfAbsent("world", world != null ? world.getName() : "world");
            map.putIfAbsent("x", String.valueOf(loc.getBlockX()));
            map.putIfAbsent("y", String.valueOf(loc.getBlockY()));
            map.putIfAbsent("z", String.valueOf(loc.getBlockZ()));
            long mcTime = world != null ? world.getTime() : 6000L;
            map.putIfAbsent("time", formatMinecraftTime(mcTime));
            String period = messages != null
                    ? messages.raw(player, formatTimePeriodKey(mcTime))
                    : formatTimePeriod(mcTime);
            map.putIfAbsent("time_period", period);
            // Rounding up means a player on 0.5 health shows 1, not 0.
            map.putIfAbsent("health", String.valueOf((int) Math.ceil(player.getHealth())));
            map.putIfAbsent("level", String.valueOf(player.getLevel()));
            // {xp} = total accumulated experience points; {level} = the numeric Minecraft level.
            map.putIfAbsent("xp", String.valueOf(player.getTotalExperience()));
            map.putIfAbsent("food", String.valueOf(player.getFoodLevel()));
            // "%.0f" rounds to a whole number, so 1234.56 shows as "1235". Without an available
            // Vault hook, the balance is "0".
            map.putIfAbsent("balance", vaultHook != null && vaultHook.isAvailable()
                    ? String.format("%.0f", vaultHook.getBalance(player))
                    : "0");
            // The provider receives the player and either "active" or "completed"; those two
            // strings are the whole contract it must handle.
            if (questCountProvider != null) {
                map.putIfAbsent("active_quests", String.valueOf(questCountProvider.apply(player, "active")));
                map.putIfAbsent("completed_quests", String.valueOf(questCountProvider.apply(player, "completed")));
            }
        }

        // These keys are filled even without a player, so console text still gets time, date and
        // online counts while the player tokens stay literal.
        map.putIfAbsent("realtime", LocalTime.now().format(REAL_TIME_FMT));
        map.putIfAbsent("date", LocalDate.now().format(REAL_DATE_FMT));
        map.putIfAbsent("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        map.putIfAbsent("max_online", String.valueOf(Bukkit.getMaxPlayers()));

        // Map keys in %key% form are replaced here, so they never reach PlaceholderAPI.
        String resolved = resolveMap(text, map);

        // PlaceholderAPI is only applied when there is a player.
        if (placeholderHook != null && placeholderHook.isAvailable() && player != null) {
            resolved = placeholderHook.apply(player, resolved);
        }
        return resolved;
    }

    /** Localized placeholder help lines. */
    public static List<String> getHelpLines(Messages messages, CommandSender sender) {
        // When Messages is set, the localized list under "placeholders.help" is returned instead
        // of the English lines.
        if (messages != null) return messages.list(sender, "placeholders.help");
        return getHelpLines();
    }

    /** English fallback help lines (used without messages). */
    public static List<String> getHelpLines() {
        // {npc}, {quest_name} and {cutscene_name} are not built in; they are replaced only when a
        // caller passes them in extra context.
        return List.of(
                "<yellow>{name}</yellow> <gray>/ <yellow>{player}</yellow> — player username",
                "<yellow>{displayname}</yellow> — player display name",
                "<yellow>{npc}</yellow> — current NPC name",
                "<yellow>{time}</yellow> — in-game time (HH:MM)",
                "<yellow>{time_period}</yellow> — time of day (morning/day/evening/night)",
                "<yellow>{realtime}</yellow> / <yellow>{date}</yellow> — real-world time and date",
                "<yellow>{world}</yellow>, <yellow>{x}</yellow>, <yellow>{y}</yellow>, <yellow>{z}</yellow> — coordinates",
                "<yellow>{health}</yellow>, <yellow>{food}</yellow>, <yellow>{level}</yellow>, <yellow>{balance}</yellow>",
                "<yellow>{online}</yellow>, <yellow>{active_quests}</yellow>, <yellow>{completed_quests}</yellow>",
                "<yellow>{quest_name}</yellow>, <yellow>{cutscene_name}</yellow> — quest/cutscene context",
                "<gray>External <white>PlaceholderAPI</white> placeholders (%...%) are also supported");
    }
}
