/*
 * Implementations such as the shield and trident renderers receive the spec, stack, pose and
 * light, and append their geometry to the supplied mesh instead of returning it.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/** An item model drawn by code rather than from a model file: renders
 *  the stack under the given pose and light into the item {@link Mesh}. */
@FunctionalInterface
public interface SpecialItemModel {

    void render(JsonObject spec, ItemStack stack, PoseStack pose, ItemLight light, Mesh out);
}
