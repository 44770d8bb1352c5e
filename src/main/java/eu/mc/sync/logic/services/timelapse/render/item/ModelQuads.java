/*
 * Single-method lookup from a model id to its baked quads, usable as a lambda.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;

import java.util.List;

/** Supplies the baked quads of a model by its id. */
@FunctionalInterface
public interface ModelQuads {
    List<BakedQuad> forModel(String model);
}
