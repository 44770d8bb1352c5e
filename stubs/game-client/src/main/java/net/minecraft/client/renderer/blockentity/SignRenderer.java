/*
 * Stand-in for the game client's SignRenderer, in the stand-in client jar (stubs/game-client): it
 * bakes the oak sign model when made, as the plug-in's client dump notes.
 */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Draws signs.
 */
public final class SignRenderer {

    private final ModelPart model;

    public SignRenderer(BlockEntityRendererProvider.Context context) {
        this.model = context.bakeLayer(LayerDefinitions.OAK_SIGN);
    }
}
