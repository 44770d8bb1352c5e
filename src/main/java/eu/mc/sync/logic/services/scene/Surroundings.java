/*
 * What is around a player at an event such as a death or an advancement, as it goes to the bot in
 * the interaction's "surroundings" field: the block the player stands in, the first solid or
 * liquid block below, and how many blocks of each kind fill the cube around the player. The
 * platform supplies the blocks through Blocks; read walks the cube, so it must run where the
 * platform lets chunks be read. state writes a block state in the game's text form.
 */
package eu.mc.sync.logic.services.scene;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The blocks around a player at one moment.
 */
public final class Surroundings {

    /** How many block kinds the JSON lists at most, the most common first. */
    static final int MAX_KINDS = 16;

    /** Reads blocks of one world. */
    public interface Blocks {
        /** The block state at the position, null where it cannot be read (an unloaded chunk). */
        String stateAt(int x, int y, int z);
    }

    private final String world;
    private final int x, y, z, radius;
    private final String at;
    private final String below;
    private final Map<String, Integer> counts;

    private Surroundings(String world, int x, int y, int z, int radius, String at, String below,
                         Map<String, Integer> counts) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.at = at;
        this.below = below;
        this.counts = counts;
    }

    /**
     * Reads the cube of the given radius around a block position. Open blocks (air, plants and the
     * like) are not counted, so the counts say what the place is built of.
     */
    public static Surroundings read(String world, int x, int y, int z, int radius, Blocks blocks) {
        Map<String, Integer> counts = new HashMap<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    String state = blocks.stateAt(x + dx, y + dy, z + dz);
                    if (state != null && (BlockShapes.isLiquid(state) || !BlockShapes.isOpen(state))) {
                        counts.merge(BlockShapes.idOf(state), 1, Integer::sum);
                    }
                }
            }
        }
        String at = blocks.stateAt(x, y, z);
        // The fall is followed down to the first block that catches it, at most radius blocks.
        String below = null;
        for (int dy = 1; dy <= radius && below == null; dy++) {
            String state = blocks.stateAt(x, y - dy, z);
            if (state != null && (BlockShapes.isLiquid(state) || !BlockShapes.isOpen(state))) {
                below = state;
            }
        }
        return new Surroundings(world, x, y, z, radius, at == null ? null : BlockShapes.idOf(at),
                below == null ? null : BlockShapes.idOf(below), counts);
    }

    /**
     * The JSON text for the bot: world, x, y, z, radius, "at" and "below" (block ids, left out
     * when unknown) and "blocks", an object of block id to count with the most common kinds.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("world", world);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("radius", radius);
        if (at != null) {
            json.addProperty("at", at);
        }
        if (below != null) {
            json.addProperty("below", below);
        }
        List<Map.Entry<String, Integer>> kinds = new ArrayList<>(counts.entrySet());
        // Most common first; equal counts by name, so the same place gives the same text.
        kinds.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        JsonObject blocks = new JsonObject();
        for (Map.Entry<String, Integer> kind : kinds.subList(0, Math.min(MAX_KINDS, kinds.size()))) {
            blocks.addProperty(kind.getKey(), kind.getValue());
        }
        json.add("blocks", blocks);
        return json.toString();
    }

    /**
     * A block state in the game's text form, {@code id[name=value,...]}; the bare id when there
     * are no properties. Names and values pair up by index.
     */
    public static String state(String id, String[] names, String[] values) {
        if (names == null || names.length == 0) {
            return id;
        }
        StringBuilder state = new StringBuilder(id).append('[');
        for (int i = 0; i < names.length; i++) {
            state.append(i > 0 ? "," : "").append(names[i]).append('=').append(values[i]);
        }
        return state.append(']').toString();
    }
}
