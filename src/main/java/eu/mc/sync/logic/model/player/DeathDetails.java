/*
 * What is known about a death beyond its message: where it happened (read at the moment of death,
 * before the respawn moves the player), what caused it and who killed. toMeta turns the known
 * parts into event meta; those keys win over the player's context, whose position may already be
 * the respawn point.
 */
package eu.mc.sync.logic.model.player;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The circumstances of a death.
 */
public class DeathDetails {

    private final String cause;
    private final String killer;
    private final String world;
    private final Double x;
    private final Double y;
    private final Double z;

    /**
     * @param cause  the damage cause, such as {@code fall}, or null
     * @param killer the name of the player or entity that killed, or null
     * @param world  the world of the death, or null
     * @param x      the position of the death, or null (all three, or none)
     */
    public DeathDetails(String cause, String killer, String world, Double x, Double y, Double z) {
        this.cause = cause;
        this.killer = killer;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The known details as meta: {@code death_cause}, {@code killer}, {@code world} and the block
     * position {@code x}, {@code y}, {@code z}; unknown ones are left out.
     */
    public Map<String, String> toMeta() {
        Map<String, String> meta = new LinkedHashMap<>();
        if (cause != null && !cause.isBlank()) {
            meta.put("death_cause", cause.trim().toLowerCase(Locale.ROOT));
        }
        if (killer != null && !killer.isBlank()) {
            meta.put("killer", killer.trim());
        }
        if (world != null) {
            meta.put("world", world);
        }
        if (x != null && y != null && z != null) {
            // Block coordinates, as the player context gives them.
            meta.put("x", Long.toString((long) Math.floor(x)));
            meta.put("y", Long.toString((long) Math.floor(y)));
            meta.put("z", Long.toString((long) Math.floor(z)));
        }
        return meta;
    }
}
