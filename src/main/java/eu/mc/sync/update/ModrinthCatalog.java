/*
 * Asks Modrinth which MC-Sync versions exist for one loader and Minecraft version and picks the
 * newest release among them. The question is Modrinth's version list of the project, filtered by
 * loader and game version; the answer is a JSON array of versions with version_number and
 * version_type. Pre-releases are never offered, and versions whose number does not parse are
 * skipped. The API base can be pointed elsewhere (a mirror, or a local stand-in in tests); the
 * request goes through Downloads, so only that base's host is asked, over HTTPS or to a loopback
 * address.
 */
package eu.mc.sync.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.rest.util.Downloads;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The newest MC-Sync release on Modrinth.
 */
public final class ModrinthCatalog {

    /** The project's slug on Modrinth. */
    static final String PROJECT = "mc-sync";

    /** Modrinth's API, used when no other base is configured. */
    static final String MODRINTH_API = "https://api.modrinth.com/v2";

    /** The version list is small; anything larger is no answer of Modrinth's. */
    private static final long MAX_ANSWER_BYTES = 2L * 1024 * 1024;

    private final Gson gson;
    private final String base;

    /**
     * @param base the API base to ask instead of Modrinth's, e.g. {@code http://127.0.0.1:8080/modrinth/v2};
     *             null or blank for Modrinth
     */
    public ModrinthCatalog(Gson gson, String base) {
        this.gson = gson;
        String trimmed = base == null ? "" : base.trim();
        // A trailing slash is dropped so the path below is joined with exactly one.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        this.base = trimmed.isEmpty() ? MODRINTH_API : trimmed;
    }

    /**
     * The newest release for this loader and Minecraft version, or null when there is none.
     *
     * @throws IOException when Modrinth cannot be asked or does not answer with 200
     */
    public AvailableUpdate findLatest(String loader, String minecraftVersion) throws IOException {
        String url = url(loader, minecraftVersion);
        String host = URI.create(url).getHost();
        if (host == null) {
            throw new IOException("no host in " + url);
        }
        byte[] body = new Downloads(Downloads.hosts(host)).fetch(url, MAX_ANSWER_BYTES, null);
        return newestRelease(gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonArray.class));
    }

    /** The version-list request; a filter whose value is unknown is left out. */
    String url(String loader, String minecraftVersion) {
        StringBuilder url = new StringBuilder(base).append("/project/").append(PROJECT).append("/version");
        char separator = '?';
        String known = knownLoader(loader);
        if (known != null) {
            url.append(separator).append("loaders=").append(list(known));
            separator = '&';
        }
        if (minecraftVersion != null && !minecraftVersion.trim().isEmpty()) {
            url.append(separator).append("game_versions=").append(list(minecraftVersion.trim()));
        }
        return url.toString();
    }

    /** The newest parsable release in Modrinth's answer; null when it holds none. */
    static AvailableUpdate newestRelease(JsonArray versions) {
        if (versions == null) {
            return null;
        }
        ModVersion newest = null;
        for (JsonElement element : versions) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject version = element.getAsJsonObject();
            // A missing type is taken as a release; beta and alpha builds are never offered.
            String type = string(version, "version_type");
            if (type != null && !"release".equalsIgnoreCase(type)) {
                continue;
            }
            ModVersion number = ModVersion.parse(string(version, "version_number"));
            if (number != null && (newest == null || number.isNewerThan(newest))) {
                newest = number;
            }
        }
        return newest == null ? null : new AvailableUpdate(newest);
    }

    /** The loader in lower case, or null when the build does not know it. */
    static String knownLoader(String loader) {
        if (loader == null || loader.trim().isEmpty() || "unknown".equalsIgnoreCase(loader.trim())) {
            return null;
        }
        return loader.trim().toLowerCase(Locale.ROOT);
    }

    /** A one-element JSON string array, URL-encoded, as Modrinth's filters take it. */
    private static String list(String value) {
        return URLEncoder.encode("[\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]",
                StandardCharsets.UTF_8);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
