/*
 * Describes one block-state variant read from JSON. parse reads the model id and rotations, baking
 * gives the weight-free form that serves as the bake cache key, and quarterTurns converts degree
 * values into 0..3.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;

/**
 * One variant of a block state: a model and the rotation to apply to it.
 *
 * @param x, y, z rotations around the respective axis, in quarter turns (0..3)
 * @param uvLock  whether face textures keep their orientation when rotated
 * @param weight  relative probability for the random pick
 */
record Variant(String model, int x, int y, int z, boolean uvLock, int weight) {

    static Variant parse(JsonObject json) {
        // An absent x, y or z gives 0, an absent uvlock gives false, and an absent weight gives 1.
        return new Variant(Ids.namespaced(json.get("model").getAsString()),
                quarterTurns(json.get("x")), quarterTurns(json.get("y")), quarterTurns(json.get("z")),
                json.has("uvlock") && json.get("uvlock").getAsBoolean(),
                json.has("weight") ? json.get("weight").getAsInt() : 1);
    }

    /** This variant normalized to weight 1, so variants that differ only by weight share one bake. */
    Variant baking() {
        // Returns this when the weight is already 1, saving an allocation. Records compare by
        // component, so equal normal forms are equal cache keys.
        return weight == 1 ? this : new Variant(model, x, y, z, uvLock, 1);
    }

    /**
     * Converts degrees to quarter turns.
     *
     * @return rotation in quarter turns, 0 for null (the field is absent)
     * @throws IllegalArgumentException if the degrees are not a multiple of 90
     */
    static int quarterTurns(JsonElement degrees) {
        if (degrees == null)
            return 0;
        // floorMod maps negatives into 0..359 first: -90 becomes 270, which is 3 turns, and 450
        // becomes 90. A value of 45 fails the check below and throws, and the message reports the
        // normalized value.
        var turns = Math.floorMod(degrees.getAsInt(), 360);
        if (turns % 90 != 0)
            throw new IllegalArgumentException("Invalid rotation " + turns + ", only 0/90/180/270 allowed");
        return turns / 90;
    }

}
