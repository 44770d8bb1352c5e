/*
 * Stand-in for the game client's BlockEntityRenderers, in the stand-in client jar
 * (stubs/game-client): the block entity renderers by block entity type, which the plug-in's client
 * dump creates one by one: those of the stand-in world's chest and sign.
 */
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The block entity renderers.
 */
public final class BlockEntityRenderers {

    public static final Map<BlockEntityType, BlockEntityRendererProvider> PROVIDERS = Map.of(
            BlockEntityType.CHEST, ChestRenderer::new,
            BlockEntityType.SIGN, SignRenderer::new);

    private BlockEntityRenderers() {
    }
}
