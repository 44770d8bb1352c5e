/*
 * The shape every block entity renderer of this package has: it reads the entity's data and the
 * parsed block state and draws into the output it is handed, which already carries the block's
 * position, light and tick.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;

/** Draws one block entity. */
@FunctionalInterface
interface Renderer {

    /**
     * @param data  the block entity's data, an empty object when it has none
     * @param state the block state at its position
     * @param out   where the quads go, placed at the block
     */
    void render(JsonObject data, BlockState state, BlockEntityOutput out);
}
