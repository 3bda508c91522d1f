/*
 * Runs an optional HTTP server that lets a local agent inspect the Minecraft server and read,
 * write or act on AldaRo content through named JSON tools. start() reads the mcp.* config,
 * refuses any host that is not loopback, creates a token if none is set, and binds three endpoints
 * on a small daemon thread pool; stop() tears both down and start() always calls it first. Each
 * /mcp or /api/tool request is checked for POST, then for its token, then its body is read up to a
 * size cap. The request is routed through executeSync, which moves the work onto the main server
 * thread, and executeTool builds a JSON result carrying an ok flag. /mcp speaks JSON-RPC and wraps
 * that result as MCP text content, while /api/tool returns it as is.
 */
package ru.aldaro.mcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.ambient.model.AmbientGroup;
import ru.aldaro.ambient.model.AmbientSpawnPoint;
import ru.aldaro.cutscene.model.Cutscene;
import ru.aldaro.dialogue.model.Dialogue;
import ru.aldaro.npc.model.NpcData;
import ru.aldaro.quest.model.Quest;
import ru.aldaro.trigger.model.TriggerData;
import ru.aldaro.util.LocationCodec;
import ru.aldaro.util.TextUtil;

/**
 * Optional local bridge for agent-driven operations on Paper servers.
 * <p>
 * Security:
 * <ul>
 *   <li>Disabled by default ({@code mcp.enabled: false}).</li>
 *   <li>Requires bearer token ({@code mcp.token}, auto-generated on first start).</li>
 *   <li>Token comparison uses {@link MessageDigest#isEqual} (constant-time).</li>
 *   <li>Only loopback bind addresses are allowed ({@link #isLoopbackHost(String)}).</li>
 *   <li>Request body is capped at {@code mcp.max-request-bytes} (default 1 MiB).</li>
 *   <li>{@code run_command} is denied by default — opt-in via {@code mcp.allow-run-command}.</li>
 *   <li>{@code get/save/delete_aldaro_item} are restricted to whitelisted categories
 *       and paths under {@link AldaRoPlugin#getDataFolder()}.</li>
 * </ul>
 */
public final class McpBridgeServer {

    /** Max bytes accepted for a single HTTP request body (1 MiB by default). */
    public static final int DEFAULT_MAX_REQUEST_BYTES = 1 << 20;

    /** Whitelisted AldaRo categories supported by {@link #resolveSafeYamlFile}. */
    private static final Set<String> ALLOWED_CATEGORIES = Set.of(
        "cutscenes", "npcs", "ambient", "dialogues", "quests", "triggers"
    );

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final AldaRoPlugin plugin;
    /**
     * Both are null while the bridge is stopped or failed to start; stop() relies on that to know
     * what to release.
     */
    private HttpServer server;
    private ExecutorService httpExecutor;
    /**
     * Empty until start() runs. constantTimeEquals rejects every request while the expected value
     * is empty.
     */
    private String token = "";
    /**
     * Set by start() on the thread that calls it. It is read on HTTP threads to build tools/list
     * and on the main thread to gate run_command, so both gates always follow the same config
     * value.
     */
    private boolean allowRunCommand = false;
    /**
     * Holds the cap on request bodies. start() never lets it fall below 4096 bytes.
     */
    private int maxRequestBytes = DEFAULT_MAX_REQUEST_BYTES;

    /**
     * Only stores the plugin. Nothing is bound until start() is called.
     */
    public McpBridgeServer(AldaRoPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Safe to call again on a config reload, because it first shuts down any running instance and
     * then re-reads every mcp.* setting.
     */
    public void start() {
        // Releases the port and threads of a previous start, so a restart does not fail on an
        // address already in use or leak a pool.
        stop();
        // When disabled it returns after stop(), so the bridge ends up fully off and not just left
        // as it was.
        if (!plugin.getConfig().getBoolean("mcp.enabled", false)) {
            plugin.getLogger().info("MCP bridge is disabled in config.yml (mcp.enabled: false).");
            return;
        }

        String host = plugin.getConfig().getString("mcp.host", "127.0.0.1");
        // The host check happens before any config is rewritten or any socket is opened, so a
        // rejected host leaves no server running.
        if (!isLoopbackHost(host)) {
            plugin.getLogger().severe("Refusing to start MCP bridge on non-loopback host '" + host
                + "' for security reasons. Use 127.0.0.1 or ::1.");
            return;
        }
        int port = plugin.getConfig().getInt("mcp.port", 25580);
        allowRunCommand = plugin.getConfig().getBoolean("mcp.allow-run-command", false);
        // The configured size is raised to at least 4096. For example, a value of 100 gives 4096,
        // and 2000000 is kept as is.
        maxRequestBytes = Math.max(4096,
            plugin.getConfig().getInt("mcp.max-request-bytes", DEFAULT_MAX_REQUEST_BYTES));

        // A missing or blank token is replaced by 16 random bytes in hex, which gives 32
        // characters.
        String configuredToken = plugin.getConfig().getString("mcp.token", "");
        if (configuredToken == null || configuredToken.isBlank()) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            configuredToken = HexFormat.of().formatHex(bytes);
            // Host and port are written back together with the new token, so config.yml then shows
            // all three values the client needs.
            plugin.getConfig().set("mcp.host", host);
            plugin.getConfig().set("mcp.port", port);
            plugin.getConfig().set("mcp.token", configuredToken);
            plugin.saveConfig();
        }
        // Trimmed so that stray whitespace in config.yml does not make every comparison fail.
        token = configuredToken.trim();

        try {
            // Resolves the same string that isLoopbackHost approved. A backlog of 0 in
            // HttpServer.create means the system default.
            InetAddress addr = InetAddress.getByName(host.trim());
            server = HttpServer.create(new InetSocketAddress(addr, port), 0);
            AtomicInteger threadIdx = new AtomicInteger(1);
            // Runs at most four requests at once. The threads are daemon threads, so a hung
            // request cannot keep the JVM alive at shutdown, and each is numbered in its name for
            // log reading.
            httpExecutor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "AldaRo-MCP-" + threadIdx.getAndIncrement());
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(httpExecutor);
            // HttpServer contexts match by path prefix, so /mcp also receives /mcp/anything.
            // /health has no auth check and accepts any method.
            server.createContext("/health", this::handleHealth);
            server.createContext("/mcp", this::handleMcp);
            server.createContext("/api/tool", this::handleDirectTool);
            server.start();
            plugin.getLogger().info("MCP bridge started at http://" + host + ":" + port + "/mcp"
                + " (run_command " + (allowRunCommand ? "ENABLED" : "disabled") + ")");
        } catch (IOException e) {
            // Only HttpServer.create throws here. stop() then clears whatever was already
            // assigned, leaving the instance in its stopped state.
            plugin.getLogger().log(Level.WARNING, "Failed to start MCP bridge on " + host + ":" + port, e);
            stop();
        }
    }

    /**
     * Callable at any time, even twice. Each resource is nulled after release, so a second call
     * does nothing.
     */
    public void stop() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for exchanges still in progress.
            server.stop(0);
            server = null;
        }
        if (httpExecutor != null) {
            // shutdownNow interrupts the worker threads. A request blocked in executeSync then
            // ends with an InterruptedException, which its handler reports as an error.
            httpExecutor.shutdownNow();
            httpExecutor = null;
        }
    }

    /**
     * Accepts only loopback addresses. Any hostname that does not resolve to
     * {@link InetAddress#isLoopbackAddress()} is rejected.
     */
    public static boolean isLoopbackHost(String host) {
        // Null or blank is rejected before the lookup, so it never falls back to a default
        // address.
        if (host == null || host.isBlank()) return false;
        try {
            return InetAddress.getByName(host.trim()).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /** Reads the stream up to {@code maxBytes} bytes. Throws if the limit is exceeded. */
    public static byte[] readLimited(InputStream in, int maxBytes) throws IOException {
        // A missing stream is treated as an empty body. The handlers then fail on JSON parsing,
        // not here.
        if (in == null) return new byte[0];
        // Any cap below 1, such as 0 or a negative value, is raised to 1.
        int limit = Math.max(1, maxBytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int total = 0;
        int read;
        // The check runs after each chunk is read, so a body of exactly limit bytes is accepted.
        // For example, with limit 4096 and a 5000-byte body, the first read reaches 4096 and is
        // kept, and the second raises total to 5000 and throws before any of its bytes are stored.
        while ((read = in.read(buf)) != -1) {
            total += read;
            if (total > limit) {
                throw new PayloadTooLargeException(
                    "Request body exceeds limit of " + limit + " bytes");
            }
            baos.write(buf, 0, read);
        }
        return baos.toByteArray();
    }

    /**
     * Resolves a AldaRo data file safely: only whitelisted categories + validated
     * id + path guaranteed to live inside {@code dataFolder}. Returns {@code null} for anything
     * suspicious.
     */
    public static File resolveSafeYamlFile(File dataFolder, String category, String id) {
        // Each rejection returns null instead of throwing. Callers turn null into an "Invalid
        // category or id" style error.
        if (dataFolder == null) return null;
        if (!isAllowedCategory(category)) return null;
        // Id validation is delegated to TextUtil. The path check below still runs whatever the
        // validator accepts.
        if (!TextUtil.isValidId(id)) return null;
        // The category is trimmed and lower-cased the same way isAllowedCategory does, so the
        // folder name matches the whitelisted spelling. For example, " NPCs " becomes "npcs".
        String cat = category.trim().toLowerCase(Locale.ROOT);

        // The category folder is made absolute and normalized first, so the prefix test below
        // compares two canonical forms.
        Path catDir = new File(dataFolder, cat).toPath().toAbsolutePath().normalize();
        Path target = catDir.resolve(id.trim() + ".yml").normalize();
        // Path.startsWith compares whole name elements after normalize(). Any id whose ".." parts
        // climb out of the category folder yields null. For example, id "a" under npcs gives
        // <data>/npcs/a.yml.
        if (!target.startsWith(catDir)) return null;
        return target.toFile();
    }

    /**
     * Trims and lower-cases before the lookup, so "Quests" and " quests" are both accepted.
     */
    public static boolean isAllowedCategory(String category) {
        return category != null && ALLOWED_CATEGORIES.contains(category.trim().toLowerCase(Locale.ROOT));
    }

    /** Constant-time string equality for auth checks (resistant to timing attacks). */
    public static boolean constantTimeEquals(String expected, String provided) {
        // A null on either side, or an empty expected value, makes the comparison fail. This way
        // no header, and no configured token, ever counts as a match.
        if (expected == null || provided == null || expected.isEmpty()) return false;
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8),
            provided.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Returns true only when the presented token equals the configured one.
     */
    private boolean checkAuth(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String candidate = null;
        // The "Bearer " prefix is matched without regard to case, all 7 characters including the
        // space. If it is present, the X-AldaRo-Token header is ignored even when the bearer
        // value is wrong.
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            candidate = auth.substring(7).trim();
        } else {
            // This fallback is used only when Authorization is absent or uses another scheme. With
            // neither header, candidate stays null and auth fails.
            String headerToken = exchange.getRequestHeaders().getFirst("X-AldaRo-Token");
            if (headerToken != null) {
                candidate = headerToken.trim();
            }
        }
        return constantTimeEquals(token, candidate);
    }

    /**
     * Liveness probe. It needs no token and no request body, and answers any HTTP method.
     */
    private void handleHealth(HttpExchange exchange) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        out.addProperty("plugin", "AldaRo");
        out.addProperty("apiVersion", "26.3");
        sendJson(exchange, 200, out);
    }

    /**
     * Plain JSON endpoint: the body is {"name": ..., "arguments": {...}} and the reply is the
     * tool's own result object.
     */
    private void handleDirectTool(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendError(exchange, 405, "Method Not Allowed");
            return;
        }
        // Auth is checked before the body is read, so unauthenticated callers never make the
        // server buffer their payload.
        if (!checkAuth(exchange)) {
            sendError(exchange, 401, "Unauthorized");
            return;
        }
        try {
            String body = new String(readLimited(exchange.getRequestBody(), maxRequestBytes),
                StandardCharsets.UTF_8);
            // A body that is not a JSON object throws here and becomes a 400 with the parser's
            // message.
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            // A missing name becomes "", which executeTool reports as an unknown tool. That reply
            // is still HTTP 200, because tool failures are signalled only by ok=false.
            String name = req.has("name") ? req.get("name").getAsString() : "";
            JsonObject args = req.has("arguments") && req.get("arguments").isJsonObject()
                ? req.getAsJsonObject("arguments") : new JsonObject();

            // Blocks this HTTP thread until the main thread has run the tool, or until the
            // 10-second timeout in executeSync expires.
            sendJson(exchange, 200, executeSync(name, args));
        } catch (PayloadTooLargeException e) {
            // This catch must come before the generic one, since PayloadTooLargeException is also
            // an Exception and Java rejects an unreachable catch.
            sendError(exchange, 413, "Payload Too Large");
        } catch (Exception e) {
            // Any other failure, such as bad JSON, a wrong argument type, or a timeout or
            // interruption from executeSync, becomes a 400 carrying the exception message or class
            // name.
            JsonObject err = new JsonObject();
            err.addProperty("ok", false);
            err.addProperty("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            sendJson(exchange, 400, err);
        }
    }

    /**
     * JSON-RPC 2.0 endpoint for MCP clients. It supports initialize, ping, tools/list and
     * tools/call, plus the initialized notification.
     */
    private void handleMcp(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendError(exchange, 405, "Method Not Allowed");
            return;
        }
        if (!checkAuth(exchange)) {
            sendError(exchange, 401, "Unauthorized");
            return;
        }

        // The body is read in its own try so that an oversized payload gets a plain HTTP 413, not
        // a JSON-RPC error object.
        String body;
        try {
            body = new String(readLimited(exchange.getRequestBody(), maxRequestBytes),
                StandardCharsets.UTF_8);
        } catch (PayloadTooLargeException e) {
            sendError(exchange, 413, "Payload Too Large");
            return;
        }
        // Declared outside the try so the catch below can echo the request id. It stays null if
        // parsing fails before the id is read.
        JsonElement id = null;
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            id = req.get("id");
            String method = req.has("method") ? req.get("method").getAsString() : "";
            JsonObject params = req.has("params") && req.get("params").isJsonObject()
                ? req.getAsJsonObject("params") : new JsonObject();

            // Notifications (no id) must not receive a JSON-RPC response body.
            if ("notifications/initialized".equals(method)) {
                // A length of -1 tells HttpServer the response has no body. Status 202
                // acknowledges the notification.
                exchange.sendResponseHeaders(202, -1);
                exchange.getResponseBody().write(new byte[0]);
                exchange.close();
                return;
            }

            JsonObject result;
            switch (method) {
                case "initialize": {
                    result = new JsonObject();
                    // The client's requested protocol version is echoed back. The default string
                    // is used only when the client sends none.
                    String proto = params.has("protocolVersion")
                        ? params.get("protocolVersion").getAsString() : "2024-11-05";
                    result.addProperty("protocolVersion", proto);
                    JsonObject caps = new JsonObject();
                    // An empty tools object advertises tool support without extra capability
                    // flags.
                    caps.add("tools", new JsonObject());
                    result.add("capabilities", caps);
                    JsonObject serverInfo = new JsonObject();
                    serverInfo.addProperty("name", "aldaro");
                    serverInfo.addProperty("version", "3.1.0");
                    result.add("serverInfo", serverInfo);
                    break;
                }
                case "ping":
                    result = new JsonObject();
                    break;
                case "tools/list":
                    result = new JsonObject();
                    // The list follows the same allowRunCommand flag that executeTool enforces, so
                    // a client is never offered run_command while it would be refused.
                    result.add("tools", getToolDefinitions(allowRunCommand));
                    break;
                case "tools/call": {
                    String toolName = params.has("name") ? params.get("name").getAsString() : "";
                    JsonObject toolArgs = params.has("arguments") && params.get("arguments").isJsonObject()
                        ? params.getAsJsonObject("arguments") : new JsonObject();
                    // A tool that reports ok=false still produces a JSON-RPC result, not an error.
                    // The failure shows up as isError inside the wrapped content.
                    result = wrapMcpToolResult(executeSync(toolName, toolArgs));
                    break;
                }
                default:
                    // Unknown methods get the standard JSON-RPC "method not found" code, -32601.
                    sendJsonRpcError(exchange, id, -32601, "Method not found: " + method);
                    return;
            }

            // The id is echoed only when the request carried one. It is copied as a JsonElement,
            // so numeric and string ids keep their type.
            JsonObject resp = new JsonObject();
            resp.addProperty("jsonrpc", "2.0");
            if (id != null) resp.add("id", id);
            resp.add("result", result);
            sendJson(exchange, 200, resp);
        } catch (Exception e) {
            // Parse failures, bad parameter types and executeSync timeouts all map to the generic
            // server error -32000. Like every JSON-RPC error here, it is sent with HTTP status
            // 200.
            sendJsonRpcError(exchange, id, -32000,
                e.getMessage() != null ? e.getMessage() : "Internal error");
        }
    }

    /**
     * Converts a tool result into the MCP tools/call shape: one text part holding the whole result
     * serialized as JSON.
     */
    private JsonObject wrapMcpToolResult(JsonObject toolOut) {
        // A result without an ok field counts as success. For example, {"ok":false,"error":"x"}
        // gives isError true, while {} gives isError false.
        boolean ok = !toolOut.has("ok") || toolOut.get("ok").getAsBoolean();
        JsonObject mcpRes = new JsonObject();
        JsonArray content = new JsonArray();
        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text");
        textPart.addProperty("text", GSON.toJson(toolOut));
        content.add(textPart);
        mcpRes.add("content", content);
        mcpRes.addProperty("isError", !ok);
        return mcpRes;
    }

    /**
     * Bukkit world and entity calls must run on the main server thread, and HTTP requests arrive
     * on pool threads.
     */
    private JsonObject executeSync(String name, JsonObject args) throws Exception {
        // On the main thread the tool runs directly. Scheduling there and then waiting on the
        // future would block the very thread that has to run the task.
        if (Bukkit.isPrimaryThread()) {
            return executeTool(name, args);
        }
        // callSyncMethod queues the call for the next tick. get waits up to 10 seconds and then
        // throws TimeoutException, and an exception inside the tool arrives wrapped in
        // ExecutionException; both reach the handlers' catch blocks.
        return Bukkit.getScheduler().callSyncMethod(plugin, () -> executeTool(name, args)).get(10, TimeUnit.SECONDS);
    }

    /**
     * Runs on the main thread. It builds one JSON object per call; failures set ok=false plus an
     * error and usually return at once, while success falls through to the common return.
     */
    private JsonObject executeTool(String name, JsonObject args) {
        JsonObject out = new JsonObject();
        // The result starts as a success, so branches only need to overwrite ok when something
        // goes wrong.
        out.addProperty("ok", true);

        switch (name) {
            case "server_status": {
                // Paper returns the 1-, 5- and 15-minute averages; only the first is reported.
                double[] tps = Bukkit.getTPS();
                out.addProperty("paperVersion", Bukkit.getVersion());
                out.addProperty("minecraftVersion", Bukkit.getMinecraftVersion());
                // The value is rounded to two decimals by scaling. For example, 19.98765 becomes
                // 1998.765, rounds to 1999, and gives 19.99. The mspt value uses the same scheme.
                out.addProperty("tps1m", Math.round(tps[0] * 100.0) / 100.0);
                out.addProperty("mspt", Math.round(Bukkit.getAverageTickTime() * 100.0) / 100.0);
                out.addProperty("onlinePlayers", Bukkit.getOnlinePlayers().size());
                out.addProperty("maxPlayers", Bukkit.getMaxPlayers());
                JsonArray worlds = new JsonArray();
                for (World w : Bukkit.getWorlds()) worlds.add(w.getName());
                out.add("worlds", worlds);
                JsonObject counts = new JsonObject();
                // Counts come from the in-memory managers, not the YAML files, so they reflect the
                // last load or reload.
                counts.addProperty("cutscenes", plugin.getCutsceneManager().getAll().size());
                counts.addProperty("npcs", plugin.getNpcManager().getAll().size());
                counts.addProperty("ambient", plugin.getAmbientNpcManager().getAll().size());
                counts.addProperty("dialogues", plugin.getDialogueManager().getAll().size());
                counts.addProperty("quests", plugin.getQuestManager().getAll().size());
                counts.addProperty("triggers", plugin.getTriggerManager().getAll().size());
                out.add("aldaroCounts", counts);
                break;
            }
            case "list_players": {
                JsonArray arr = new JsonArray();
                // Coordinates use the same two-decimal rounding as above. Health uses one decimal;
                // for example, 17.46 becomes 174.6, rounds to 175, and gives 17.5.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    JsonObject po = new JsonObject();
                    po.addProperty("name", p.getName());
                    po.addProperty("uuid", p.getUniqueId().toString());
                    po.addProperty("world", p.getWorld().getName());
                    Location loc = p.getLocation();
                    po.addProperty("x", Math.round(loc.getX() * 100.0) / 100.0);
                    po.addProperty("y", Math.round(loc.getY() * 100.0) / 100.0);
                    po.addProperty("z", Math.round(loc.getZ() * 100.0) / 100.0);
                    po.addProperty("gamemode", p.getGameMode().name());
                    po.addProperty("health", Math.round(p.getHealth() * 10.0) / 10.0);
                    po.addProperty("level", p.getLevel());
                    po.addProperty("op", p.isOp());
                    // Quest counts are looked up by UUID for each online player.
                    po.addProperty("activeQuests", plugin.getQuestManager().getActiveCount(p.getUniqueId()));
                    po.addProperty("completedQuests", plugin.getQuestManager().getCompletedCount(p.getUniqueId()));
                    arr.add(po);
                }
                out.add("players", arr);
                break;
            }
            case "run_command": {
                // run_command is checked again here because /api/tool and tools/call accept any
                // tool name, including ones that tools/list hid.
                if (!allowRunCommand) {
                    out.addProperty("ok", false);
                    out.addProperty("error",
                        "run_command is disabled by default. Set mcp.allow-run-command: true in config.yml to opt in.");
                    return out;
                }
                String raw = str(args, "command", "").trim();
                // One leading slash is removed. For example, "/time set day" becomes "time set
                // day", and "/" alone becomes empty and is rejected below.
                String clean = raw.startsWith("/") ? raw.substring(1) : raw;
                if (clean.isEmpty()) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Missing required parameter: command");
                    return out;
                }
                List<String> feedback = new ArrayList<>();
                // Paper's feedback sender passes every message sent to it to this consumer, which
                // stores it as plain text without formatting. The output array lists those lines
                // in order.
                CommandSender capture = Bukkit.createCommandSender(comp ->
                    feedback.add(PlainTextComponentSerializer.plainText().serialize(comp)));
                // dispatchCommand returns false when the command does not exist or signals
                // failure. ok stays true either way; dispatched carries that result.
                boolean dispatched = Bukkit.dispatchCommand(capture, clean);
                out.addProperty("command", clean);
                out.addProperty("dispatched", dispatched);
                JsonArray fb = new JsonArray();
                for (String line : feedback) fb.add(line);
                out.add("output", fb);
                break;
            }
            case "list_aldaro_content": {
                // The category is lower-cased but not trimmed. An unrecognised value yields
                // ok=true with no arrays at all.
                String cat = str(args, "category", "all").toLowerCase(Locale.ROOT);
                // The blocks are independent ifs, so "all" fills every array while a single
                // category fills just one key.
                if ("all".equals(cat) || "cutscenes".equals(cat)) {
                    JsonArray a = new JsonArray();
                    for (Cutscene cs : plugin.getCutsceneManager().getAll()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", cs.getId());
                        o.addProperty("displayName", cs.getDisplayName());
                        o.addProperty("keyframes", cs.getKeyframes().size());
                        o.addProperty("endLocationMode", cs.getEndLocationMode().name());
                        a.add(o);
                    }
                    out.add("cutscenes", a);
                }
                if ("all".equals(cat) || "npcs".equals(cat)) {
                    JsonArray a = new JsonArray();
                    for (NpcData npc : plugin.getNpcManager().getAll()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", npc.getId());
                        o.addProperty("displayName", npc.getDisplayName());
                        o.addProperty("entityType", npc.getEntityType().name());
                        o.addProperty("movementMode", npc.getMovementMode().name());
                        o.addProperty("location", LocationCodec.formatShort(npc.getLocation()));
                        a.add(o);
                    }
                    out.add("npcs", a);
                }
                if ("all".equals(cat) || "ambient".equals(cat)) {
                    JsonArray a = new JsonArray();
                    for (AmbientGroup g : plugin.getAmbientNpcManager().getAll()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", g.getId());
                        o.addProperty("displayName", g.getDisplayName());
                        o.addProperty("spawns", g.getSpawns().size());
                        o.addProperty("hostility", g.getHostility().name());
                        o.addProperty("killable", g.isKillable());
                        a.add(o);
                    }
                    out.add("ambient", a);
                }
                if ("all".equals(cat) || "dialogues".equals(cat)) {
                    JsonArray a = new JsonArray();
                    for (Dialogue d : plugin.getDialogueManager().getAll()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", d.getId());
                        o.addProperty("displayName", d.getDisplayName());
                        o.addProperty("nodes", d.getNodes().size());
                        a.add(o);
                    }
                    out.add("dialogues", a);
                }
                if ("all".equals(cat) || "quests".equals(cat)) {
                    JsonArray a = new JsonArray();
                    for (Quest q : plugin.getQuestManager().getAll()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", q.getId());
                        o.addProperty("displayName", q.getDisplayName());
                        o.addProperty("objectives", q.getObjectives().size());
                        o.addProperty("nextQuestId", q.getNextQuestId());
                        a.add(o);
                    }
                    out.add("quests", a);
                }
                if ("all".equals(cat) || "triggers".equals(cat)) {
                    JsonArray a = new JsonArray();
                    for (TriggerData td : plugin.getTriggerManager().getAll()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", td.getId());
                        o.addProperty("shape", td.getShape().name());
                        o.addProperty("coords", td.formatCoords());
                        o.addProperty("conditions", td.getConditions().size());
                        a.add(o);
                    }
                    out.add("triggers", a);
                }
                break;
            }
            case "get_aldaro_item": {
                // Category and id are normalized before resolveSafeYamlFile, which performs all
                // validation and returns null on any rejection.
                String cat = str(args, "category", "").toLowerCase(Locale.ROOT);
                String id = str(args, "id", "").trim();
                File file = resolveSafeYamlFile(plugin.getDataFolder(), cat, id);
                if (file == null) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Invalid category or id");
                    return out;
                }
                // Validation passing does not mean the file exists. A valid but unknown id gets
                // its own error that echoes the relative path.
                if (!file.exists()) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "File not found: " + cat + "/" + id + ".yml");
                    return out;
                }
                try {
                    out.addProperty("category", cat);
                    out.addProperty("id", id);
                    // The raw file text is returned unchanged, comments included. It is read as
                    // UTF-8, matching how save_aldaro_item writes it.
                    out.addProperty("yaml", Files.readString(file.toPath(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    out.addProperty("ok", false);
                    out.addProperty("error", e.getMessage());
                }
                break;
            }
            case "save_aldaro_item": {
                String cat = str(args, "category", "").toLowerCase(Locale.ROOT);
                String id = str(args, "id", "").trim();
                String yamlContent = str(args, "yaml", "");
                // reload defaults to true when absent. A value that is not a boolean throws, and
                // the handler turns that into an error response.
                boolean reload = !args.has("reload") || args.get("reload").getAsBoolean();
                File file = resolveSafeYamlFile(plugin.getDataFolder(), cat, id);
                // An empty or whitespace-only yaml is refused before any disk access, just like an
                // invalid path.
                if (file == null || yamlContent.isBlank()) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Provide valid category, id, and non-empty yaml");
                    return out;
                }
                try {
                    // The text is parsed only as a check. Malformed YAML throws here before the
                    // file is touched, and the raw string, not the parsed form, is what gets
                    // written.
                    YamlConfiguration parsed = new YamlConfiguration();
                    parsed.load(new StringReader(yamlContent));
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        // Path is already inside data folder (see resolveSafeYamlFile)
                        dir.mkdirs();
                    }
                    // Creates the file or replaces it whole. There is no merge with earlier
                    // content.
                    Files.writeString(file.toPath(), yamlContent, StandardCharsets.UTF_8);
                    // Without a reload the managers keep their old in-memory copy until the next
                    // reload_aldaro call.
                    if (reload) {
                        plugin.reloadAll();
                    }
                    out.addProperty("saved", cat + "/" + id + ".yml");
                    out.addProperty("reloaded", reload);
                } catch (Exception e) {
                    // This also catches failures from reloadAll. In that case ok is false even
                    // though the new file is already on disk.
                    out.addProperty("ok", false);
                    out.addProperty("error", "YAML/save error: " + e.getMessage());
                }
                break;
            }
            case "delete_aldaro_item": {
                String cat = str(args, "category", "").trim().toLowerCase(Locale.ROOT);
                String id = str(args, "id", "").trim();
                // resolveSafeYamlFile is used here only to validate category and id. The file
                // object is not used; removal goes through the category's manager.
                File file = resolveSafeYamlFile(plugin.getDataFolder(), cat, id);
                if (file == null) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Invalid category or id");
                    return out;
                }
                // Each manager decides what deleting means and reports whether it did. The default
                // arm cannot normally be reached after validation.
                boolean deleted = switch (cat) {
                    case "cutscenes" -> plugin.getCutsceneManager().delete(id);
                    case "npcs" -> plugin.getNpcManager().delete(id);
                    case "ambient" -> plugin.getAmbientNpcManager().delete(id);
                    case "dialogues" -> plugin.getDialogueManager().delete(id);
                    case "quests" -> plugin.getQuestManager().delete(id);
                    case "triggers" -> plugin.getTriggerManager().delete(id);
                    default -> false;
                };
                out.addProperty("deleted", deleted);
                break;
            }
            case "play_cutscene": {
                // getPlayerExact needs the full, exact username. A partial name counts as offline.
                Player target = Bukkit.getPlayerExact(str(args, "player", "").trim());
                if (target == null) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Player is offline");
                    return out;
                }
                // When stop is true the cutscene_id is ignored, so a stop request needs only the
                // player.
                boolean stop = args.has("stop") && args.get("stop").getAsBoolean();
                if (stop) {
                    plugin.getCutscenePlayer().stop(target, false, false);
                    out.addProperty("stopped", true);
                } else {
                    // The cutscene is looked up in the manager's loaded set, so a cutscene saved
                    // without a reload is not found.
                    String csId = str(args, "cutscene_id", "").trim();
                    Cutscene cs = plugin.getCutsceneManager().get(csId);
                    if (cs == null) {
                        out.addProperty("ok", false);
                        out.addProperty("error", "Cutscene not found: " + csId);
                        return out;
                    }
                    plugin.getCutscenePlayer().play(target, cs);
                    out.addProperty("playing", csId);
                }
                break;
            }
            case "manage_npc": {
                String npcId = str(args, "npc_id", "").trim();
                String action = str(args, "action", "").toLowerCase(Locale.ROOT);
                // The NPC must exist before any action is checked, so an unknown id is reported
                // even if the action is also invalid.
                NpcData npc = plugin.getNpcManager().get(npcId);
                if (npc == null) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "NPC not found: " + npcId);
                    return out;
                }
                // Arrow cases do not fall through. After any successful branch, control continues
                // to add action and npcId to the result.
                switch (action) {
                    case "respawn" -> plugin.getNpcManager().forceKillAndRespawn(npcId);
                    case "kill" -> plugin.getNpcManager().forceKillOnly(npcId);
                    case "tp_player" -> {
                        Player p = Bukkit.getPlayerExact(str(args, "player", "").trim());
                        // The player is sent to the NPC's live position from the manager, which
                        // may differ from the stored location of a wandering NPC.
                        Location loc = plugin.getNpcManager().getCurrentLocation(npcId);
                        if (p != null && loc != null) {
                            p.teleport(loc);
                        } else {
                            out.addProperty("ok", false);
                            out.addProperty("error", "Player is offline or NPC location is not set");
                            return out;
                        }
                    }
                    case "move_to" -> {
                        // When no world is given, the NPC's saved world is used. If the NPC has no
                        // saved location either, w is null and the call is rejected.
                        World w = args.has("world") ? Bukkit.getWorld(str(args, "world", ""))
                            : (npc.getLocation() != null ? npc.getLocation().getWorld() : null);
                        if (w == null || !args.has("x") || !args.has("y") || !args.has("z")) {
                            out.addProperty("ok", false);
                            out.addProperty("error", "Missing required parameters: world, x, y, z");
                            return out;
                        }
                        // A coordinate that is not numeric throws NumberFormatException or similar
                        // here. That surfaces as a handler error, not an ok=false result.
                        Location next = new Location(w, args.get("x").getAsDouble(),
                            args.get("y").getAsDouble(), args.get("z").getAsDouble());
                        // The new location is stored on the NPC, saved, and then the NPC is
                        // force-respawned, in that order.
                        npc.setLocation(next);
                        plugin.getNpcManager().save(npc);
                        plugin.getNpcManager().forceKillAndRespawn(npcId);
                    }
                    default -> {
                        out.addProperty("ok", false);
                        out.addProperty("error", "Unknown action: " + action);
                        return out;
                    }
                }
                out.addProperty("action", action);
                out.addProperty("npcId", npcId);
                break;
            }
            case "manage_ambient_group": {
                // Same pattern as manage_npc: the group must exist before its action is
                // dispatched.
                String groupId = str(args, "group_id", "").trim();
                String action = str(args, "action", "").toLowerCase(Locale.ROOT);
                AmbientGroup g = plugin.getAmbientNpcManager().get(groupId);
                if (g == null) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Ambient group not found: " + groupId);
                    return out;
                }
                switch (action) {
                    case "respawn_all" -> plugin.getAmbientNpcManager().respawnGroup(groupId);
                    case "kill_all" -> plugin.getAmbientNpcManager().killAllInGroup(groupId);
                    // Read-only listing of the group's spawn points with each instance id and its
                    // short location string.
                    case "list_spawns" -> {
                        JsonArray spArr = new JsonArray();
                        for (AmbientSpawnPoint sp : g.getSpawns()) {
                            JsonObject so = new JsonObject();
                            so.addProperty("instanceId", sp.getInstanceId());
                            so.addProperty("location", LocationCodec.formatShort(sp.getLocation()));
                            spArr.add(so);
                        }
                        out.add("spawns", spArr);
                    }
                    case "add_spawn" -> {
                        // When no world is given, the first loaded world is used. With no worlds
                        // loaded, w is null and the request is refused.
                        World w = args.has("world") ? Bukkit.getWorld(str(args, "world", ""))
                            : (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst());
                        if (w == null || !args.has("x") || !args.has("y") || !args.has("z")) {
                            out.addProperty("ok", false);
                            out.addProperty("error", "Missing required parameters: world, x, y, z");
                            return out;
                        }
                        // The manager creates the point and returns it; its instance id is
                        // returned so a client can refer to it later.
                        AmbientSpawnPoint created = plugin.getAmbientNpcManager().addSpawnPoint(g,
                            new Location(w, args.get("x").getAsDouble(), args.get("y").getAsDouble(),
                                args.get("z").getAsDouble()));
                        out.addProperty("instanceId", created.getInstanceId());
                    }
                    default -> {
                        out.addProperty("ok", false);
                        out.addProperty("error", "Unknown action: " + action);
                        return out;
                    }
                }
                out.addProperty("groupId", groupId);
                out.addProperty("action", action);
                break;
            }
            case "manage_player_quest": {
                // A player must be online and the quest must exist; either failing gives one
                // combined error message.
                Player p = Bukkit.getPlayerExact(str(args, "player", "").trim());
                String qId = str(args, "quest_id", "").trim();
                String action = str(args, "action", "").toLowerCase(Locale.ROOT);
                if (p == null || !plugin.getQuestManager().exists(qId)) {
                    out.addProperty("ok", false);
                    out.addProperty("error", "Player is offline or quest not found");
                    return out;
                }
                switch (action) {
                    // Only start reports a result, the boolean from tryStartQuest. complete and
                    // reset report only questId and action.
                    case "start" -> out.addProperty("started",
                        plugin.getQuestManager().tryStartQuest(p, qId, true));
                    case "complete" -> plugin.getQuestManager().forceCompleteQuest(p, qId);
                    case "reset" -> plugin.getQuestManager().resetQuest(p, qId);
                    default -> {
                        out.addProperty("ok", false);
                        out.addProperty("error", "action must be start|complete|reset");
                        return out;
                    }
                }
                out.addProperty("questId", qId);
                out.addProperty("action", action);
                break;
            }
            case "reload_aldaro":
                // Reloads everything the managers hold, which is the same call
                // save_aldaro_item makes when reload is true.
                plugin.reloadAll();
                out.addProperty("reloaded", true);
                break;
            // Unknown names, including "" from a request with no name, give ok=false. That is
            // reported as a tool error, not a transport error.
            default:
                out.addProperty("ok", false);
                out.addProperty("error", "Unknown MCP tool: " + name);
                break;
        }
        return out;
    }

    /**
     * Convenience overload that always includes run_command in the catalog.
     */
    public static JsonArray getToolDefinitions() {
        return getToolDefinitions(true);
    }

    /**
     * Tool catalog exposed via {@code tools/list}. {@code run_command} is omitted entirely
     * when {@code allowRunCommand == false} so clients never see it without opting in.
     */
    public static JsonArray getToolDefinitions(boolean includeRunCommand) {
        // The catalog is rebuilt on every call. Its order decides the order clients list the tools
        // in.
        JsonArray tools = new JsonArray();

        tools.add(toolDef("server_status",
            "Get Paper 26.3 server status (TPS, MSPT, online players, worlds, and AldaRo counts)",
            props(), req()));

        tools.add(toolDef("list_players",
            "List online players with coordinates, gamemode, XP, and quest progress",
            props(), req()));

        // When run_command is left out, its schema is absent altogether, not flagged as disabled.
        if (includeRunCommand) {
            tools.add(toolDef("run_command",
                "Execute a Minecraft/Paper console command and return its output "
                    + "(requires mcp.allow-run-command: true)",
                props("command", "string", "Command without leading slash (e.g. whitelist add Nick)"),
                req("command")));
        }

        tools.add(toolDef("list_aldaro_content",
            "List all AldaRo objects or filter by category",
            props("category", "string", "all | cutscenes | npcs | ambient | dialogues | quests | triggers"),
            req()));

        tools.add(toolDef("get_aldaro_item",
            "Read the YAML config of a AldaRo object",
            props("category", "string", "cutscenes | npcs | ambient | dialogues | quests | triggers",
                "id", "string", "Object ID (without .yml)"),
            req("category", "id")));

        tools.add(toolDef("save_aldaro_item",
            "Create or update a AldaRo YAML object and optionally reload the plugin",
            props("category", "string", "cutscenes | npcs | ambient | dialogues | quests | triggers",
                "id", "string", "File ID (Latin letters, digits, _ and -)",
                "yaml", "string", "YAML content",
                "reload", "boolean", "Reload plugin after saving (default true)"),
            req("category", "id", "yaml")));

        tools.add(toolDef("delete_aldaro_item",
            "Delete a AldaRo object by category and ID",
            props("category", "string", "cutscenes | npcs | ambient | dialogues | quests | triggers",
                "id", "string", "Object ID"),
            req("category", "id")));

        tools.add(toolDef("play_cutscene",
            "Play or stop a cutscene for an online player",
            props("player", "string", "Player username",
                "cutscene_id", "string", "Cutscene ID",
                "stop", "boolean", "true to stop the currently playing cutscene"),
            req("player")));

        tools.add(toolDef("manage_npc",
            "Manage a story NPC (respawn, kill, tp_player, move_to)",
            props("npc_id", "string", "NPC ID",
                "action", "string", "respawn | kill | tp_player | move_to",
                "player", "string", "Player username (for tp_player)",
                "world", "string", "World name (for move_to)",
                "x", "number", "X coordinate", "y", "number", "Y coordinate", "z", "number", "Z coordinate"),
            req("npc_id", "action")));

        tools.add(toolDef("manage_ambient_group",
            "Manage an ambient NPC group (respawn_all, kill_all, add_spawn, list_spawns)",
            props("group_id", "string", "Group ID",
                "action", "string", "respawn_all | kill_all | add_spawn | list_spawns",
                "world", "string", "World name (for add_spawn)",
                "x", "number", "X coordinate", "y", "number", "Y coordinate", "z", "number", "Z coordinate"),
            req("group_id", "action")));

        tools.add(toolDef("manage_player_quest",
            "Start, force-complete, or reset a quest for a player",
            props("player", "string", "Player username",
                "quest_id", "string", "Quest ID",
                "action", "string", "start | complete | reset"),
            req("player", "quest_id", "action")));

        tools.add(toolDef("reload_aldaro",
            "Reload configs, language files, and all AldaRo YAML content without restarting the server",
            props(), req()));

        return tools;
    }

    /**
     * Builds one entry in MCP tool shape, with an object-type JSON Schema in inputSchema.
     */
    private static JsonObject toolDef(String name, String description, JsonObject properties, JsonArray required) {
        JsonObject tool = new JsonObject();
        tool.addProperty("name", name);
        tool.addProperty("description", description);
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", properties);
        // The required key is omitted when there are no required parameters, so schemas for tools
        // without arguments contain only type and properties.
        if (required.size() > 0) {
            schema.add("required", required);
        }
        tool.add("inputSchema", schema);
        return tool;
    }

    /**
     * Takes a flat list of (name, type, description) triples and builds a JSON Schema properties
     * object from them.
     */
    private static JsonObject props(String... triples) {
        JsonObject p = new JsonObject();
        // Only complete triples are used. For example, 7 arguments give names at 0 and 3, and the
        // seventh is ignored because 8 < 7 is false. A repeated name overwrites the earlier one.
        for (int i = 0; i + 2 < triples.length; i += 3) {
            JsonObject prop = new JsonObject();
            prop.addProperty("type", triples[i + 1]);
            prop.addProperty("description", triples[i + 2]);
            p.add(triples[i], prop);
        }
        return p;
    }

    /**
     * Turns the varargs into the schema's required array. With no arguments the array is empty,
     * and toolDef then drops it.
     */
    private static JsonArray req(String... names) {
        JsonArray r = new JsonArray();
        for (String n : names) r.add(n);
        return r;
    }

    /**
     * A missing key or JSON null gives the default. Numbers and booleans come back as their text,
     * for example 5 gives "5", while an object value makes getAsString throw.
     */
    private static String str(JsonObject obj, String key, String def) {
        return obj != null && obj.has(key) && !obj.get(key).isJsonNull()
            ? obj.get(key).getAsString() : def;
    }

    /**
     * Errors use HTTP status 200 with the failure in the JSON-RPC error member. The id is left out
     * when it is unknown.
     */
    private void sendJsonRpcError(HttpExchange exchange, JsonElement id, int code, String message) throws IOException {
        JsonObject resp = new JsonObject();
        resp.addProperty("jsonrpc", "2.0");
        if (id != null) resp.add("id", id);
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        resp.add("error", err);
        sendJson(exchange, 200, resp);
    }

    /**
     * Used for transport-level refusals such as 401, 405 and 413, where the body is not JSON-RPC
     * even on /mcp.
     */
    private void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        sendJson(exchange, status, out);
    }

    /**
     * Every response path ends here or in the notification branch. Each of them closes the
     * exchange exactly once.
     */
    private void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        // Encoded to bytes first, so the declared length counts UTF-8 bytes rather than
        // characters; Cyrillic text takes two bytes per letter.
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact length is sent, so the client knows where the body ends without chunked
        // encoding.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // close() flushes and ends the exchange, and after this the HTTP thread can take the next
        // request.
        exchange.close();
    }

    /** Thrown when {@link #readLimited(InputStream, int)} detects an oversized body. */
    public static final class PayloadTooLargeException extends IOException {
        /**
         * Extends IOException so that readLimited's throws clause covers it, while the handlers
         * can still catch it first and answer with 413.
         */
        public PayloadTooLargeException(String message) {
            super(message);
        }
    }
}
