/*
 * Defines how held items and held blocks become mesh. Each call gets the pose, the two light
 * levels and the mesh to append to, and block calls also get a light probe. NONE ignores every
 * call, for use where nothing held should be drawn.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/**
 * Turns one of a mob's held items or blocks into mesh at a pose in the entity's space.
 */
interface HeldRenderer {

    void item(ItemStack stack, DisplayContext context, PoseStack pose, float sky, float block, Mesh out);

    void block(String blockState, PoseStack pose, float sky, float block, LightProbe probe, Mesh out);

    /** Draws nothing. */
    HeldRenderer NONE = new HeldRenderer() {
        @Override public void item(ItemStack stack, DisplayContext context, PoseStack pose, float sky, float block, Mesh out) {}
        @Override public void block(String blockState, PoseStack pose, float sky, float block, LightProbe probe, Mesh out) {}
    };
}
