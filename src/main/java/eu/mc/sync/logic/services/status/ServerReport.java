/*
 * Builds the server status the bot asks for: message of the day, Minecraft version, player count
 * and limit, the visible players' names and the current performance figures, as one JSON object.
 * The platform gathers the values and the builder only shapes them; a value never set is left out.
 * iconFromFile reads the server icon for the same answer, as Base64 PNG, and declines files that
 * are missing, too big or no PNG.
 */
package eu.mc.sync.logic.services.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The server's status as JSON.
 */
public final class ServerReport {

    /** Server icons are 64x64 PNGs; anything larger than this is no icon. */
    static final long MAX_ICON_BYTES = 256 * 1024;

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private ServerReport() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The icon file as Base64 PNG; null when it is missing, unreadable, larger than {@link #MAX_ICON_BYTES} or not
     * a PNG.
     */
    public static String iconFromFile(File file) {
        if (file == null || !file.isFile() || file.length() > MAX_ICON_BYTES) {
            return null;
        }
        try {
            byte[] png = Files.readAllBytes(file.toPath());
            if (png.length < PNG_SIGNATURE.length) {
                return null;
            }
            for (int i = 0; i < PNG_SIGNATURE.length; i++) {
                if (png[i] != PNG_SIGNATURE[i]) {
                    return null;
                }
            }
            return Base64.getEncoder().encodeToString(png);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** Collects the status values; each setter returns the builder. */
    public static final class Builder {
        private final JsonObject json = new JsonObject();

        private Builder() {
        }

        public Builder motd(String motd) {
            if (motd != null) {
                json.addProperty("motd", motd);
            }
            return this;
        }

        public Builder version(String version) {
            if (version != null) {
                json.addProperty("version", version);
            }
            return this;
        }

        public Builder players(int players) {
            json.addProperty("players", players);
            return this;
        }

        public Builder maxPlayers(int maxPlayers) {
            json.addProperty("maxPlayers", maxPlayers);
            return this;
        }

        /** The names of the players others can see. */
        public Builder names(List<String> names) {
            if (names != null) {
                JsonArray array = new JsonArray();
                for (String name : names) {
                    array.add(name);
                }
                json.add("names", array);
            }
            return this;
        }

        /** The performance figures, as they go to the backend in a performance report. */
        public Builder performance(PerformanceSample sample) {
            if (sample != null) {
                JsonObject figures = new JsonObject();
                for (Map.Entry<String, String> figure : sample.toMeta().entrySet()) {
                    figures.addProperty(figure.getKey(), figure.getValue());
                }
                json.add("performance", figures);
            }
            return this;
        }

        /** The status as a JSON object text. */
        public String build() {
            return json.toString();
        }
    }
}
