// Stand-in of the skin service on loopback: POST {"url": ...} returns a texture value naming that URL, offline.
package standin.skin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

public final class SkinService {
    private static final String PATH = "/generate/url";
    private final HttpServer server;

    /** Listens on 127.0.0.1 at the port (0: any free one). */
    public SkinService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put into npc.mineskin-url. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + PATH; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals(PATH)) send(ex, 404, "{\"error\":\"not found\"}");
            else if (!ex.getRequestMethod().equals("POST")) send(ex, 405, "{\"error\":\"method not allowed\"}");
            else {
                String url = null;
                try {
                    url = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8))
                            .getAsJsonObject().get("url").getAsString();
                } catch (RuntimeException e) {
                    // answered below as a bad request
                }
                if (url == null) send(ex, 400, "{\"error\":\"no url\"}");
                else send(ex, 200, texture(url));
            }
        }
    }

    /** The answer: data.texture.value is Base64 of the textures JSON naming the URL, signature a digest of it. */
    static String texture(String url) {
        UUID id = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8));
        JsonObject skin = new JsonObject();
        // The skin URL in the textures is the requested URL itself, whereas MineSkin answers with
        // the address of the texture it uploaded.
        skin.addProperty("url", url);
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skin);
        JsonObject decoded = new JsonObject();
        decoded.addProperty("timestamp", System.currentTimeMillis());
        decoded.addProperty("profileId", id.toString().replace("-", ""));
        decoded.addProperty("profileName", "StandIn");
        decoded.add("textures", textures);
        Base64.Encoder b64 = Base64.getEncoder();
        String value = b64.encodeToString(decoded.toString().getBytes(StandardCharsets.UTF_8));
        String signature;
        try {
            // A real texture signature is an RSA signature made with Mojang's key. This SHA-256
            // digest of the value only has the same form, so any check against that key fails.
            signature = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        JsonObject texture = new JsonObject();
        texture.addProperty("value", value);
        texture.addProperty("signature", signature);
        texture.addProperty("url", url);
        JsonObject data = new JsonObject();
        data.addProperty("uuid", id.toString());
        data.add("texture", texture);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer.toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
