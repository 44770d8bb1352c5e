/*
 * Builds the per-player context that travels with an event as meta: who the player is, where they
 * are and in what state. Numbers are written as plain decimal strings. The keys are fixed here, so
 * every platform sends the same names, and KEYS_BUKKIT lists the ones the Bukkit platform fills.
 */
package eu.mc.sync.platform;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Player context for event meta.
 */
public final class PlayerContext {

    public static final String UUID_KEY = "uuid";
    public static final String DISPLAY_NAME = "display_name";
    public static final String WORLD = "world";
    public static final String DIMENSION = "dimension";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String Z = "z";
    public static final String GAMEMODE = "gamemode";
    public static final String HEALTH = "health";
    public static final String LEVEL = "level";

    /** Every key the Bukkit platform can fill, in the order it writes them. */
    public static final List<String> KEYS_BUKKIT = List.of(UUID_KEY, DISPLAY_NAME, WORLD, DIMENSION, X, Y, Z,
            GAMEMODE, HEALTH, LEVEL);

    private PlayerContext() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the values; a null value leaves its key out.
     */
    public static final class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder uuid(UUID uuid) {
            return put(UUID_KEY, uuid == null ? null : uuid.toString());
        }

        public Builder displayName(String name) {
            return put(DISPLAY_NAME, name);
        }

        public Builder world(String world) {
            return put(WORLD, world);
        }

        public Builder dimension(String dimension) {
            return put(DIMENSION, dimension);
        }

        /** The block position. */
        public Builder position(int x, int y, int z) {
            return put(X, Integer.toString(x)).put(Y, Integer.toString(y)).put(Z, Integer.toString(z));
        }

        public Builder gamemode(String gamemode) {
            return put(GAMEMODE, gamemode);
        }

        public Builder health(long health) {
            return put(HEALTH, Long.toString(health));
        }

        public Builder level(int level) {
            return put(LEVEL, Integer.toString(level));
        }

        private Builder put(String key, String value) {
            if (value != null) {
                values.put(key, value);
            }
            return this;
        }

        /** A fresh, mutable map of the values set so far. */
        public Map<String, String> build() {
            return new LinkedHashMap<>(values);
        }
    }
}
