/*
 * Pairs a world name with a Box. It reads from and writes to JSON with the world under "world" and
 * the corners handled by Box, and it can tell whether it covers at least half of another box's
 * footprint.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * A box in a named world.
 */
public final class WorldBox {

    private final String world;
    private final Box box;

    public WorldBox(String world, Box box) {
        this.world = world;
        this.box = box;
    }

    static WorldBox parse(JsonObject json) {
        String world = TimelapseJson.text(json, "world", null);
        Box box = Box.fromCorners(json);
        // Returns null when the world is missing, empty or longer than 128 characters, or when the
        // corners do not parse.
        return world == null || world.isEmpty()
            || world.length() > AreaSettings.MAX_WORLD || box == null
            ? null
            : new WorldBox(world, box);
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("world", world);
        box.putCorners(json);
        return json;
    }

    public String world() {
        return world;
    }

    public Box box() {
        return box;
    }

    /**
     * Whether this box, in the same world, covers at least half of the other box's footprint.
     */
    boolean coversHalfOf(String otherWorld, Box other) {
        // Doubling the shared area in a long avoids division: with a footprint of 9, a shared area
        // of 5 gives 10 >= 9 (true) and 4 gives 8 < 9 (false).
        return world.equals(otherWorld) && box.sharedFootprint(other) * 2L >= other.footprint();
    }
}
