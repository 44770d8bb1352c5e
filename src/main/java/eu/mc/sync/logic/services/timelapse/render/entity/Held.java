/*
 * Binds a HeldRenderer to one mob's sky and block light, its light probe and its output mesh, so
 * callers pass only what is held and its pose.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/** A held-item renderer bound to one mob's light and output mesh. */
record Held(HeldRenderer renderer, float sky, float block, LightProbe probe, Mesh out) {

    /**
     * A null stack, meaning an empty slot, draws nothing; block passes its state on with no such
     * check.
     */
    void item(ItemStack stack, DisplayContext context, PoseStack pose) {
        if (stack != null) renderer.item(stack, context, pose, sky, block, out);
    }

    void block(String blockState, PoseStack pose) { renderer.block(blockState, pose, sky, block, probe, out); }
}
