/*
 * Stand-in for the game client's FluidStateModelSet, in the stand-in client jar
 * (stubs/game-client): the models of water and lava that the plug-in's client dump reads, each
 * with its still and flowing sprites (the textures of the stand-in's game files), its overlay
 * sprite (none here) and its tint source.
 */
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.resources.Identifier;

/**
 * The fluid models.
 */
public final class FluidStateModelSet {

    /** A sprite, and whether it is always drawn translucent whatever its texture's alpha. */
    public record Material(Identifier sprite, boolean forceTranslucent) {
    }

    /** How a fluid is drawn; the overlay and the tint may be null. */
    public record FluidModel(Material stillMaterial, Material flowingMaterial, Material overlayMaterial,
                             BlockTintSource tintSource) {
    }

    public static final FluidModel WATER_MODEL = new FluidModel(block("water_still"), block("water_flow"), null,
            BlockTintSources.water());
    public static final FluidModel LAVA_MODEL = new FluidModel(block("lava_still"), block("lava_flow"), null, null);

    private FluidStateModelSet() {
    }

    private static Material block(String texture) {
        return new Material(Identifier.withDefaultNamespace("block/" + texture), false);
    }
}
