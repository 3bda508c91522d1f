/*
 * Turns an NPC's skin settings into a profile that a mannequin can wear, and returns a future so
 * that network lookups do not block the caller. resolve tries the cheap answers first: a null
 * config or MIRROR gives the default profile, a texture already stored on the SkinConfig is
 * rebuilt directly, and inline Base64 is split locally. Only after those does it use an in-memory
 * map keyed by source and value, a Paper profile lookup for usernames, or a POST to the Mineskin
 * URL endpoint. Each successful lookup writes the texture back onto the SkinConfig, so later calls
 * with that config take the stored-texture path. fromTexture builds the final profile for every
 * texture-based path.
 */
package ru.aldaro.npc.manager;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;

import ru.aldaro.AldaRoPlugin;
import ru.aldaro.npc.model.SkinConfig;
import ru.aldaro.npc.model.SkinSource;

public final class SkinResolverService {
    /**
     * Both patterns read the first quoted string after the key straight from the JSON text,
     * without a parser; [^\"]+ ends the capture at the next double quote.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("\"value\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern SIGNATURE_PATTERN = Pattern.compile("\"signature\"\\s*:\\s*\"([^\"]+)\"");

    private final AldaRoPlugin plugin;
    private final HttpClient httpClient;
    /**
     * Keys look like "NICK:Steve"; the map is shared across all SkinConfig instances and is
     * written inside future callbacks that may run on other threads, hence the concurrent map.
     */
    private final Map<String, ResolvableProfile> memoryCache = new ConcurrentHashMap<>();

    public SkinResolverService(AldaRoPlugin plugin) {
        this.plugin = plugin;
        // This bounds only connection setup; each Mineskin request gets its own timeout from
        // config further down.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .build();
    }

    /**
     * The stored-texture check runs before the Base64 branch, so once a config has resolved, later
     * edits to its value have no effect until clearCache empties the stored texture. A URL lookup
     * can complete the future exceptionally with IllegalStateException, so callers must handle
     * failure.
     */
    public CompletableFuture<ResolvableProfile> resolve(SkinConfig skin) {
        if (skin == null) {
            return CompletableFuture.completedFuture(Mannequin.defaultProfile());
        }

        // Mirror source has no fixed skin, so the default profile is returned here
        if (skin.getSource() == SkinSource.MIRROR) {
            return CompletableFuture.completedFuture(Mannequin.defaultProfile());
        }

        // Return cached texture if available — zero network overhead on repeated spawns
        if (skin.hasCachedTexture()) {
            return CompletableFuture.completedFuture(
                    fromTexture(skin.getCachedTextureValue(), skin.getCachedTextureSignature()));
        }

        // Inline BASE64: "value|signature" or just value
        if (skin.getSource() == SkinSource.BASE64) {
            // Example: "abc|xyz" gives value "abc" and signature "xyz", while "abc" alone gives an
            // empty signature. Because the test is pipe > 0, a leading "|" is not a separator:
            // "|xyz" stays whole as the value.
            String raw = skin.getValue().trim();
            String val = raw;
            String sig = "";
            int pipe = raw.indexOf('|');
            if (pipe > 0) {
                val = raw.substring(0, pipe).trim();
                sig = raw.substring(pipe + 1).trim();
            }
            // Blank input such as "   " trims to empty and yields the default profile; nothing is
            // stored on the config.
            if (val.isEmpty()) {
                return CompletableFuture.completedFuture(Mannequin.defaultProfile());
            }
            // Storing the split parts means the next resolve of this config returns through the
            // hasCachedTexture branch.
            skin.setCachedTextureValue(val);
            skin.setCachedTextureSignature(sig);
            return CompletableFuture.completedFuture(fromTexture(val, sig));
        }

        // The key uses the untrimmed value, so " Steve" and "Steve" get separate map entries even
        // though both look up the same name.
        String cacheKey = skin.getSource().name() + ":" + skin.getValue();
        ResolvableProfile cached = memoryCache.get(cacheKey);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        if (skin.getSource() == SkinSource.NICK) {
            String nick = skin.getValue().trim();
            if (nick.isEmpty()) {
                return CompletableFuture.completedFuture(Mannequin.defaultProfile());
            }
            // update() completes the profile asynchronously. If it fails, the exception passes
            // through thenApply, and neither the config nor the map is written.
            return Bukkit.createProfile(nick).update().thenApply(updated -> {
                // Persist cache so next spawn costs zero network calls
                for (ProfileProperty prop : updated.getProperties()) {
                    // Only the "textures" property is kept; if several appear, the last one wins.
                    // A null signature is stored as "".
                    if ("textures".equals(prop.getName())) {
                        skin.setCachedTextureValue(prop.getValue());
                        skin.setCachedTextureSignature(prop.getSignature() != null ? prop.getSignature() : "");
                    }
                }
                ResolvableProfile rp = ResolvableProfile.resolvableProfile(updated);
                memoryCache.put(cacheKey, rp);
                return rp;
            });
        }

        // URL source — generate a texture from the PNG URL via Mineskin
        String url = skin.getValue().trim();
        if (url.isEmpty()) {
            return CompletableFuture.completedFuture(Mannequin.defaultProfile());
        }

        // Falls back to 15000 ms when the config key is absent.
        int timeoutMs = plugin.getConfig().getInt("npc.mineskin-timeout-ms", 15000);
        String bodyJson = "{\"url\":\"" + url.replace("\"", "") + "\",\"visibility\":\"unlisted\"}";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfig().getString("npc.mineskin-url", "https://api.mineskin.org/generate/url")))
                .timeout(Duration.ofMillis(timeoutMs))
                .header("Content-Type", "application/json")
                .header("User-Agent", "AldaRo-Paper-Plugin/1.0")
                .POST(HttpRequest.BodyPublishers.ofString(bodyJson))
                .build();

        return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            // Any status outside 200–299 fails the future, with the code in the message, for
            // example "Mineskin HTTP 429".
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                throw new IllegalStateException("Mineskin HTTP " + resp.statusCode());
            }
            String json = resp.body();
            Matcher vm = VALUE_PATTERN.matcher(json);
            if (!vm.find()) {
                throw new IllegalStateException("Texture not found in Mineskin response");
            }
            String val = vm.group(1);
            Matcher sm = SIGNATURE_PATTERN.matcher(json);
            // A missing signature is not an error: the texture is then used unsigned, with ""
            // stored.
            String sig = sm.find() ? sm.group(1) : "";
            skin.setCachedTextureValue(val);
            skin.setCachedTextureSignature(sig);
            ResolvableProfile rp = fromTexture(val, sig);
            memoryCache.put(cacheKey, rp);
            return rp;
        });
    }

    /**
     * Each call makes a fresh random UUID under the fixed name "StoryNPC", so two calls with the
     * same texture give distinct profiles. The signature is attached only when it is non-empty;
     * otherwise the property is unsigned.
     */
    public static ResolvableProfile fromTexture(String value, String signature) {
        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), "StoryNPC");
        if (signature != null && !signature.isEmpty()) {
            profile.setProperty(new ProfileProperty("textures", value, signature));
        } else {
            profile.setProperty(new ProfileProperty("textures", value));
        }
        return ResolvableProfile.resolvableProfile(profile);
    }

    /**
     * Wraps the player's current profile as it is, with no network call and no caching.
     */
    public static ResolvableProfile fromViewer(Player viewer) {
        return ResolvableProfile.resolvableProfile(viewer.getPlayerProfile());
    }
}
