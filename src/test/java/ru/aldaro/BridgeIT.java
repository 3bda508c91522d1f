/*
 * H. The HTTP bridge on loopback: health and the JSON-RPC handshake, every tool through /mcp or /api/tool,
 * run_command only when allowed, and its refusals (token, method, size, bad JSON, unknown tool or method,
 * non-loopback host). Requests go out with java.net.http to 127.0.0.1 while the test keeps ticking the
 * server, since the bridge runs each tool on the main thread.
 */
package ru.aldaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;

import ru.aldaro.quest.model.QuestStatus;

/**
 * Every test starts with the bridge on loopback, the fixed token and run_command disallowed. Tests
 * that need another host, token or permission restart with a new mcp section built by bridge().
 */
class BridgeIT extends PluginFixture {

    /**
     * With a fixed token, requests can authenticate without reading config. The generated-token
     * test clears it instead.
     */
    private static final String TOKEN = "bridge-test-token";

    /**
     * freePort runs once per test instance. Both bridge() and send() read this field, so a restart
     * binds the same port the requests target.
     */
    private final int port = freePort();
    /**
     * Forcing HTTP/1.1 keeps the client from attempting an HTTP/2 upgrade on these plain-http
     * requests.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private static int freePort() {
        // Binding port 0 lets the system choose a free port. The socket closes on return so the
        // bridge can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected String config() {
        // The mcp section is appended to the fixture's base config, so every plugin start in this
        // class brings the bridge up.
        return super.config() + bridge("127.0.0.1", TOKEN, false);
    }

    private String bridge(String host, String token, boolean runCommand) {
        // The token is single-quoted so any value, including an empty one, stays a YAML string.
        // The 4096-byte limit set here is the one the oversize test probes from both sides.
        return "mcp:\n  enabled: true\n  host: " + host + "\n  port: " + port + "\n  token: '" + token
                + "'\n  allow-run-command: " + runCommand + "\n  max-request-bytes: 4096\n";
    }

    /**
     * A null body sends none, as for GET /health. Extra headers come as alternating name/value
     * pairs.
     */
    private HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        // Headers are applied only when some were given, so calls without headers skip this step.
        if (headers.length > 0) request.headers(headers);
        // The request is sent asynchronously, and the test keeps ticking the server until the
        // reply arrives, so any work the bridge schedules on the main thread can run. The
        // one-millisecond sleep stops the loop from spinning.
        CompletableFuture<HttpResponse<String>> reply = http.sendAsync(request.build(), BodyHandlers.ofString());
        while (!reply.isDone()) {
            tick(1);
            Thread.sleep(1);
        }
        // If the request failed, get() throws an ExecutionException wrapping the cause. The
        // non-loopback test relies on this.
        return reply.get();
    }

    private JsonObject post(String path, String body, String token) throws Exception {
        // Only the Bearer header is used here. The body must be a JSON object, so this suits
        // replies that always carry one.
        return JsonParser.parseString(send("POST", path, body, "Authorization", "Bearer " + token).body())
                .getAsJsonObject();
    }

    private JsonObject rpc(String method, String params) throws Exception {
        // The request id is always 7, which the unknown-method test expects echoed back. params is
        // spliced in raw, so it must already be valid JSON.
        return post("/mcp", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}",
                TOKEN);
    }

    /** A tool through /api/tool: its own result object. */
    private JsonObject tool(String name, String args) throws Exception {
        // name and args are spliced into the body unescaped, so args must be a JSON object
        // literal.
        return post("/api/tool", "{\"name\":\"" + name + "\",\"arguments\":" + args + "}", TOKEN);
    }

    /** A tool through /mcp tools/call: the result object inside the text content. */
    private JsonObject call(String name, String args) throws Exception {
        // tools/call wraps the tool's result as a JSON string in the first content item's text, so
        // the result is parsed a second time here.
        JsonObject result = rpc("tools/call", "{\"name\":\"" + name + "\",\"arguments\":" + args + "}")
                .getAsJsonObject("result");
        return JsonParser.parseString(result.getAsJsonArray("content").get(0).getAsJsonObject()
                .get("text").getAsString()).getAsJsonObject();
    }

    private List<String> toolNames() throws Exception {
        List<String> names = new ArrayList<>();
        // Names keep the order tools/list returns, because the test compares against an ordered
        // list.
        for (JsonElement t : rpc("tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools")) {
            names.add(t.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    private static boolean ok(JsonObject result) {
        // Callers use this only on replies that carry an ok field.
        return result.get("ok").getAsBoolean();
    }

    @Test
    void agentConnectsWithTheGeneratedTokenAndListsTools() throws Exception {
        // An empty token in config makes the plugin generate one and write it back to config.yml,
        // as 32 lowercase hex characters.
        restart(super.config() + bridge("127.0.0.1", "", false));
        String token = yaml("config.yml").getString("mcp.token");
        assertTrue(token.matches("[0-9a-f]{32}"), token);

        // /health answers without any token.
        HttpResponse<String> health = send("GET", "/health", null);
        assertEquals(200, health.statusCode());
        assertEquals("{\"ok\":true,\"plugin\":\"AldaRo\",\"apiVersion\":\"26.3\"}", health.body());
        // The string id "a" and the requested protocol version are both echoed back, and the reply
        // advertises the tools capability.
        JsonObject init = post("/mcp", "{\"jsonrpc\":\"2.0\",\"id\":\"a\",\"method\":\"initialize\","
                + "\"params\":{\"protocolVersion\":\"2025-03-26\"}}", token);
        assertEquals("a", init.get("id").getAsString());
        JsonObject result = init.getAsJsonObject("result");
        assertEquals("2025-03-26", result.get("protocolVersion").getAsString());
        assertEquals("aldaro", result.getAsJsonObject("serverInfo").get("name").getAsString());
        assertTrue(result.getAsJsonObject("capabilities").has("tools"));
        // A notification has no id and gets 202 with no JSON body. X-AldaRo-Token is accepted in
        // place of the Bearer header.
        assertEquals(202, send("POST", "/mcp", "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                "X-AldaRo-Token", token).statusCode());

        restart(super.config() + bridge("127.0.0.1", TOKEN, false));
        List<String> tools = toolNames();
        // With run_command disallowed, the list holds exactly these eleven tools, in this order.
        assertEquals(List.of("server_status", "list_players", "list_aldaro_content", "get_aldaro_item",
                "save_aldaro_item", "delete_aldaro_item", "play_cutscene", "manage_npc", "manage_ambient_group",
                "manage_player_quest", "reload_aldaro"), tools);
    }

    @Test
    void serverStatusAndPlayerList() throws Exception {
        run("ambient create market");
        // One ambient group and no NPCs exist, so the counts read 1 and 0. tps1m reports the full
        // 20.0 on the test server.
        JsonObject status = tool("server_status", "{}");
        assertEquals(1, status.get("onlinePlayers").getAsInt());
        assertEquals("world", status.getAsJsonArray("worlds").get(0).getAsString());
        assertEquals(20.0, status.get("tps1m").getAsDouble());
        assertEquals(1, status.getAsJsonObject("aldaroCounts").get("ambient").getAsInt());
        assertEquals(0, status.getAsJsonObject("aldaroCounts").get("npcs").getAsInt());

        // The same tool result is reached through /mcp here, to show both routes carry it.
        JsonObject alex = call("list_players", "{}").getAsJsonArray("players").get(0).getAsJsonObject();
        assertEquals("Alex", alex.get("name").getAsString());
        assertEquals(player.getUniqueId().toString(), alex.get("uuid").getAsString());
        assertEquals(65.0, alex.get("y").getAsDouble());
        assertEquals("SURVIVAL", alex.get("gamemode").getAsString());
        assertTrue(alex.get("op").getAsBoolean());
        assertEquals(0, alex.get("activeQuests").getAsInt());
    }

    @Test
    void runCommandOnlyWhenAllowed() throws Exception {
        // A refused run_command returns ok false and dispatches nothing, so no group is created.
        JsonObject refused = tool("run_command", "{\"command\":\"ambient create market\"}");
        assertFalse(ok(refused));
        assertFalse(plugin.getAmbientNpcManager().exists("market"));

        restart(super.config() + bridge("127.0.0.1", TOKEN, true));
        assertTrue(toolNames().contains("run_command"));
        // The leading slash is dropped from the reported command. Output is captured plain, so it
        // is compared by endsWith against the console message with MiniMessage tags stripped.
        JsonObject done = call("run_command", "{\"command\":\"/ambient create market\"}");
        assertEquals("ambient create market", done.get("command").getAsString());
        assertTrue(done.get("dispatched").getAsBoolean());
        assertTrue(plugin.getAmbientNpcManager().exists("market"));
        assertTrue(done.getAsJsonArray("output").get(0).getAsString().endsWith(
                plain(plugin.getMessages().raw(server.getConsoleSender(), "command.ambient.created", "id", "market"))));
    }

    @Test
    void listContentAllOrOneCategory() throws Exception {
        run("npc create guide");
        run("questadmin create tour");
        // Without a category, every category is listed, even an empty one such as cutscenes. With
        // a category, only that key appears.
        JsonObject all = tool("list_aldaro_content", "{}");
        assertEquals("guide", all.getAsJsonArray("npcs").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("tour", all.getAsJsonArray("quests").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals(0, all.getAsJsonArray("cutscenes").size());

        JsonObject quests = call("list_aldaro_content", "{\"category\":\"quests\"}");
        assertEquals(1, quests.getAsJsonArray("quests").size());
        assertFalse(quests.has("npcs"));
    }

    @Test
    void getItemReturnsTheFileAndRefusesUnsafePaths() throws Exception {
        run("npc create guide");
        JsonObject item = tool("get_aldaro_item", "{\"category\":\"npcs\",\"id\":\"guide\"}");
        // The yaml field is the file's text verbatim.
        assertEquals(Files.readString(data("npcs/guide.yml").toPath()), item.get("yaml").getAsString());

        // An id with no file gives ok false. A path-escaping id and a category outside the content
        // folders both get the same "Invalid category or id" error.
        assertFalse(ok(tool("get_aldaro_item", "{\"category\":\"npcs\",\"id\":\"nobody\"}")));
        assertEquals("Invalid category or id",
                tool("get_aldaro_item", "{\"category\":\"npcs\",\"id\":\"../config\"}").get("error").getAsString());
        assertEquals("Invalid category or id",
                tool("get_aldaro_item", "{\"category\":\"lang\",\"id\":\"en_us\"}").get("error").getAsString());
    }

    @Test
    void saveItemWritesTheFileAndReloads() throws Exception {
        String yaml = "display-name: Bakers\nspawns:\n  a1:\n    location: {world: world, x: 5.5, y: 65.0, z: 5.5}\n";
        // JsonPrimitive escapes the multi-line YAML into a JSON string. The reply gives the
        // relative path category/id.yml, and the default reload spawns spawn a1 at once.
        JsonObject saved = call("save_aldaro_item", "{\"category\":\"ambient\",\"id\":\"bakers\",\"yaml\":"
                + new JsonPrimitive(yaml) + "}");
        assertEquals("ambient/bakers.yml", saved.get("saved").getAsString());
        assertTrue(saved.get("reloaded").getAsBoolean());
        assertEquals(yaml, Files.readString(data("ambient/bakers.yml").toPath()));
        assertNotNull(plugin.getAmbientNpcManager().getSpawnedEntity("bakers", "a1"));

        // With reload false, the file is written but the quest manager does not load it.
        JsonObject later = tool("save_aldaro_item",
                "{\"category\":\"quests\",\"id\":\"tour\",\"yaml\":\"display-name: Tour\",\"reload\":false}");
        assertFalse(later.get("reloaded").getAsBoolean());
        assertTrue(data("quests/tour.yml").exists());
        assertFalse(plugin.getQuestManager().exists("tour"));

        // YAML that does not parse is refused before anything is written.
        assertFalse(ok(tool("save_aldaro_item", "{\"category\":\"quests\",\"id\":\"bad\",\"yaml\":\"a: [1\"}")));
        assertFalse(data("quests/bad.yml").exists());
    }

    @Test
    void deleteItemRemovesFileAndEntity() throws Exception {
        run("npc create guide");
        assertNotNull(plugin.getNpcManager().getPrimaryEntity("guide"));
        // Deleting removes the file, the manager entry and every story NPC entity in the world.
        JsonObject deleted = call("delete_aldaro_item", "{\"category\":\"npcs\",\"id\":\"guide\"}");
        assertTrue(deleted.get("deleted").getAsBoolean());
        assertFalse(data("npcs/guide.yml").exists());
        assertFalse(plugin.getNpcManager().exists("guide"));
        assertTrue(server.getWorld().getEntities().stream().noneMatch(plugin.getNpcManager()::isStoryNpc));
    }

    @Test
    void playAndStopCutscene() throws Exception {
        String frame = "{location: {world: world, x: %d, y: 70.0, z: 0.0}, duration-seconds: 5.0}";
        // Two keyframes of 5 seconds each are saved through the tool, with x at 0 and 10, so the
        // cutscene is loaded before playing.
        String yaml = "display-name: Intro\nkeyframes:\n  '0': " + frame.formatted(0) + "\n  '1': " + frame.formatted(10) + "\n";
        tool("save_aldaro_item", "{\"category\":\"cutscenes\",\"id\":\"intro\",\"yaml\":"
                + new JsonPrimitive(yaml) + "}");

        // An unknown cutscene and a player who is not online both give ok false.
        assertFalse(ok(tool("play_cutscene", "{\"player\":\"Alex\",\"cutscene_id\":\"nothing\"}")));
        assertFalse(ok(tool("play_cutscene", "{\"player\":\"Nobody\",\"cutscene_id\":\"intro\"}")));
        assertEquals("intro", call("play_cutscene", "{\"player\":\"Alex\",\"cutscene_id\":\"intro\"}")
                .get("playing").getAsString());
        assertTrue(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
        // Stop needs no cutscene_id. Playback is checked only after 40 ticks.
        assertTrue(tool("play_cutscene", "{\"player\":\"Alex\",\"stop\":true}").get("stopped").getAsBoolean());
        tick(40);
        assertFalse(plugin.getCutscenePlayer().isPlaying(player.getUniqueId()));
    }

    @Test
    void manageNpcMovesTeleportsKillsAndRespawns() throws Exception {
        run("npc create guide");
        // move_to updates both the saved location and the live entity.
        JsonObject moved = tool("manage_npc", "{\"npc_id\":\"guide\",\"action\":\"move_to\",\"x\":10.5,\"y\":65,\"z\":-4.5}");
        assertTrue(ok(moved));
        assertEquals(10.5, yaml("npcs/guide.yml").getDouble("location.x"));
        assertEquals(-4.5, plugin.getNpcManager().getPrimaryEntity("guide").getLocation().getZ());

        // tp_player moves the player to the NPC's new spot, x 10.5.
        call("manage_npc", "{\"npc_id\":\"guide\",\"action\":\"tp_player\",\"player\":\"Alex\"}");
        assertEquals(10.5, player.getLocation().getX());

        tool("manage_npc", "{\"npc_id\":\"guide\",\"action\":\"kill\"}");
        assertNull(plugin.getNpcManager().getPrimaryEntity("guide"));
        tool("manage_npc", "{\"npc_id\":\"guide\",\"action\":\"respawn\"}");
        assertNotNull(plugin.getNpcManager().getPrimaryEntity("guide"));

        // An unknown action and an unknown NPC both give ok false.
        assertFalse(ok(tool("manage_npc", "{\"npc_id\":\"guide\",\"action\":\"dance\"}")));
        assertFalse(ok(tool("manage_npc", "{\"npc_id\":\"nobody\",\"action\":\"kill\"}")));
    }

    @Test
    void manageAmbientGroupSpawnsListsKillsAndRespawns() throws Exception {
        run("ambient create market");
        // add_spawn returns the new instance id, which list_spawns then reports.
        String id = tool("manage_ambient_group", "{\"group_id\":\"market\",\"action\":\"add_spawn\",\"x\":4.5,\"y\":65,\"z\":4.5}")
                .get("instanceId").getAsString();
        assertNotNull(plugin.getAmbientNpcManager().getSpawnedEntity("market", id));
        JsonObject spawn = call("manage_ambient_group", "{\"group_id\":\"market\",\"action\":\"list_spawns\"}")
                .getAsJsonArray("spawns").get(0).getAsJsonObject();
        assertEquals(id, spawn.get("instanceId").getAsString());

        tool("manage_ambient_group", "{\"group_id\":\"market\",\"action\":\"kill_all\"}");
        assertEquals(0, plugin.getAmbientNpcManager().getLoadedCount("market"));
        tool("manage_ambient_group", "{\"group_id\":\"market\",\"action\":\"respawn_all\"}");
        assertEquals(1, plugin.getAmbientNpcManager().getLoadedCount("market"));
        // add_spawn without coordinates is refused.
        assertFalse(ok(tool("manage_ambient_group", "{\"group_id\":\"market\",\"action\":\"add_spawn\"}")));
    }

    @Test
    void managePlayerQuestAndReload() throws Exception {
        run("questadmin create tour");
        assertTrue(call("manage_player_quest", "{\"player\":\"Alex\",\"quest_id\":\"tour\",\"action\":\"start\"}")
                .get("started").getAsBoolean());
        assertEquals(QuestStatus.ACTIVE, plugin.getQuestManager().getStatus(player.getUniqueId(), "tour"));
        tool("manage_player_quest", "{\"player\":\"Alex\",\"quest_id\":\"tour\",\"action\":\"complete\"}");
        assertEquals(QuestStatus.COMPLETED, plugin.getQuestManager().getStatus(player.getUniqueId(), "tour"));
        tool("manage_player_quest", "{\"player\":\"Alex\",\"quest_id\":\"tour\",\"action\":\"reset\"}");
        // Reset leaves zero completed quests for the player.
        assertEquals(0, plugin.getQuestManager().getCompletedCount(player.getUniqueId()));
        assertFalse(ok(tool("manage_player_quest", "{\"player\":\"Alex\",\"quest_id\":\"none\",\"action\":\"start\"}")));

        // A file written straight to disk is picked up only by reload_aldaro.
        Files.writeString(data("quests/walk.yml").toPath(), "display-name: Walk\n");
        assertTrue(tool("reload_aldaro", "{}").get("reloaded").getAsBoolean());
        assertTrue(plugin.getQuestManager().exists("walk"));
    }

    @Test
    void refusesWrongTokenOtherMethodsAndOversizedBodies() throws Exception {
        String status = "{\"name\":\"server_status\"}";
        // A wrong Bearer gets 401 even when a correct X-AldaRo-Token is also sent, so the custom
        // header does not override a Bearer that is present. The custom header alone gets 200.
        assertEquals(401, send("POST", "/api/tool", status, "Authorization", "Bearer wrong").statusCode());
        assertEquals(401, send("POST", "/mcp", status).statusCode());
        assertEquals(401, send("POST", "/mcp", status, "Authorization", "Bearer wrong", "X-AldaRo-Token", TOKEN)
                .statusCode());
        assertEquals(200, send("POST", "/api/tool", status, "X-AldaRo-Token", TOKEN).statusCode());
        // Only POST is accepted on the tool endpoints. GET and PUT get 405.
        assertEquals(405, send("GET", "/mcp", null, "Authorization", "Bearer " + TOKEN).statusCode());
        assertEquals(405, send("PUT", "/api/tool", status, "Authorization", "Bearer " + TOKEN).statusCode());

        // The body is 33 characters plus the padding, all ASCII. 33 + 5000 = 5033 bytes is over
        // the 4096 limit and gets 413. 33 + 4000 = 4033 bytes fits.
        String big = "{\"name\":\"server_status\",\"pad\":\"" + "x".repeat(5000) + "\"}";
        assertEquals(413, send("POST", "/api/tool", big, "Authorization", "Bearer " + TOKEN).statusCode());
        assertEquals(413, send("POST", "/mcp", big, "Authorization", "Bearer " + TOKEN).statusCode());
        String fits = "{\"name\":\"server_status\",\"pad\":\"" + "x".repeat(4000) + "\"}";
        assertEquals(200, send("POST", "/api/tool", fits, "Authorization", "Bearer " + TOKEN).statusCode());
    }

    @Test
    void badJsonUnknownToolsAndMethods() throws Exception {
        HttpResponse<String> bad = send("POST", "/api/tool", "{not json", "Authorization", "Bearer " + TOKEN);
        // A body that does not parse gets 400 with ok false. A JSON array sent to /mcp is answered
        // with a JSON-RPC error object.
        assertEquals(400, bad.statusCode());
        assertFalse(ok(JsonParser.parseString(bad.body()).getAsJsonObject()));
        assertEquals(-32000, post("/mcp", "[1,2]", TOKEN).getAsJsonObject("error").get("code").getAsInt());

        JsonObject unknownMethod = rpc("tools/frobnicate", "{}");
        // -32601 is the JSON-RPC code for an unknown method, and the request's id still comes
        // back.
        assertEquals(-32601, unknownMethod.getAsJsonObject("error").get("code").getAsInt());
        assertEquals(7, unknownMethod.get("id").getAsInt());

        assertEquals("Unknown MCP tool: dance", tool("dance", "{}").get("error").getAsString());
        // An unknown tool through tools/call is reported inside result with isError, not as a
        // JSON-RPC error.
        assertTrue(rpc("tools/call", "{\"name\":\"dance\"}").getAsJsonObject("result").get("isError").getAsBoolean());
    }

    @Test
    void refusesToStartOnANonLoopbackHost() throws Exception {
        assertEquals(200, send("GET", "/health", null).statusCode());
        restart(super.config() + bridge("0.0.0.0", TOKEN, false));
        ExecutionException refused = assertThrows(ExecutionException.class, () -> send("GET", "/health", null));
        assertTrue(refused.getCause() instanceof IOException, refused.toString());
    }

    private static String plain(String miniMessage) {
        // Strips MiniMessage tags so the configured message can be compared with plain command
        // output.
        return ru.aldaro.util.TextUtil.stripMiniMessage(miniMessage);
    }
}
