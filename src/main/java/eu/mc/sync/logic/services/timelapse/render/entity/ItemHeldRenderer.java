/*
 * Implements HeldRenderer by forwarding items to an ItemRenderer and block states to a
 * BlockDrawer. It wraps the sky and block light in a fresh ItemLight on each call.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemLight;
import eu.mc.sync.logic.services.timelapse.render.item.ItemRenderer;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.object.BlockDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/**
 * The {@link HeldRenderer} that draws held items through {@link ItemRenderer} and held blocks
 * through {@link BlockDrawer}.
 */
public final class ItemHeldRenderer implements HeldRenderer {

    private final ItemRenderer items;
    private final BlockDrawer blocks;

    /**
     * Both collaborators are stored as given and used on every call; the renderer keeps no other
     * state.
     */
    public ItemHeldRenderer(ItemRenderer items, BlockDrawer blocks) {
        this.items = items;
        this.blocks = blocks;
    }

    @Override public void item(ItemStack stack, DisplayContext context, PoseStack pose, float sky, float block, Mesh out) {
        // Items get no light probe; only block drawing receives one.
        items.render(stack, context, pose, new ItemLight(sky, block), out);
    }

    @Override public void block(String blockState, PoseStack pose, float sky, float block, LightProbe probe, Mesh out) {
        blocks.draw(blockState, pose, new ItemLight(sky, block), probe, out);
    }
}
