/*
 * What a visitor of the shared map may see, as the bot sets it for the share the visitor came
 * through: which maps, whether live player positions and markers show, and how many visitors the
 * share lets in at once. hides answers for the paths of BlueMap's web app: a map not shared, and
 * the live players or markers of a map when they are off. apply rewrites the one page that lists
 * the maps, settings.json, so the web app offers only the shared ones.
 */
package eu.mc.sync.logic.services.map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.services.files.FileAccessException;
import eu.mc.sync.logic.services.files.FileTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * The part of the map one share shows.
 */
public final class PublicView {

    /** Visitors let in when the view names no number. */
    static final int DEFAULT_VISITORS = 8;

    /** The shared map ids; null shares every map. */
    private final Set<String> maps;
    private final boolean players;
    private final boolean markers;
    /** How many visitors may be connected at once. */
    final int maxVisitors;

    PublicView(Set<String> maps, boolean players, boolean markers, int maxVisitors) {
        this.maps = maps;
        this.players = players;
        this.markers = markers;
        this.maxVisitors = maxVisitors;
    }

    /**
     * Reads the view of an offer: {"maps": [ids] (missing: all), "players": bool (default false), "markers":
     * bool (default true), "maxVisitors": n (default 8, at most {@link MapShare#MAX_SESSIONS})}.
     */
    public static PublicView of(JsonElement view) throws FileAccessException {
        if (view == null || !view.isJsonObject()) {
            throw new FileAccessException("bad-request", "view");
        }
        JsonObject json = view.getAsJsonObject();
        try {
            Set<String> maps = null;
            if (json.has("maps") && !json.get("maps").isJsonNull()) {
                maps = new LinkedHashSet<>();
                for (String id : FileTools.strings(json.get("maps"))) {
                    maps.add(id);
                }
            }
            boolean players = json.has("players") && json.get("players").getAsBoolean();
            boolean markers = !json.has("markers") || json.get("markers").getAsBoolean();
            int visitors = json.has("maxVisitors") ? json.get("maxVisitors").getAsInt() : DEFAULT_VISITORS;
            return new PublicView(maps, players, markers, Math.max(1, Math.min(MapShare.MAX_SESSIONS, visitors)));
        } catch (RuntimeException malformed) {
            throw new FileAccessException("bad-request", "view");
        }
    }

    /** Whether the path must answer as if it did not exist. */
    public boolean hides(String path) {
        String clean = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        String[] segments = clean.substring(1).split("/");
        if (segments.length < 2 || !segments[0].equals("maps")) {
            return false;
        }
        if (maps != null && !maps.contains(segments[1])) {
            return true;
        }
        if (segments.length >= 4 && segments[2].equals("live")) {
            String live = segments[3];
            if (live.startsWith("players")) {
                return !players;
            }
            if (live.startsWith("markers")) {
                return !markers;
            }
        }
        return false;
    }

    /** The page as the visitor gets it: the map list narrowed to the shared maps, anything else unchanged. */
    public LocalWeb.Page apply(String path, LocalWeb.Page page, Gson gson) {
        String clean = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        if (maps == null || !clean.equals("/settings.json") || page.status != 200) {
            return page;
        }
        try {
            JsonObject settings = gson.fromJson(new String(plain(page), StandardCharsets.UTF_8), JsonObject.class);
            if (settings == null) {
                throw new JsonParseException("empty");
            }
            JsonArray shown = new JsonArray();
            JsonElement listed = settings.get("maps");
            for (String id : FileTools.strings(listed)) {
                if (maps.contains(id)) {
                    shown.add(id);
                }
            }
            settings.add("maps", shown);
            return new LocalWeb.Page(200, page.type, false, gson.toJson(settings).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JsonParseException unreadable) {
            // A list that cannot be narrowed is not shown at all rather than shown whole.
            return new LocalWeb.Page(404, null, false, new byte[0]);
        }
    }

    private static byte[] plain(LocalWeb.Page page) throws IOException {
        if (!page.gzip) {
            return page.body;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(page.body))) {
            return in.readAllBytes();
        }
    }
}
