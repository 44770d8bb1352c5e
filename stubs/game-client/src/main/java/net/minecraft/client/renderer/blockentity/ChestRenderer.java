/*
 * Stand-in for the game client's ChestRenderer, in the stand-in client jar (stubs/game-client): it
 * bakes the chest model when made, and holds the static tables that the plug-in's client dump
 * writes and its renderer reads: the chest's placement by facing (a 4x4 matrix in column order,
 * turning the model about the block's centre) and its model layer by chest type.
 */
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Draws chests.
 */
public final class ChestRenderer {

    /** The model's placement by the chest's facing. */
    public static final Map<String, float[]> TRANSFORMATIONS = Map.of(
            "south", new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
            "west", new float[] {0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, 0, 1, 0, 0, 1},
            "north", new float[] {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 1, 0, 1, 1},
            "east", new float[] {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 1});

    /** The model layer by chest type; the stand-in has only the single chest's model. */
    public static final Map<String, ModelLayerLocation> LAYERS = Map.of(
            "single", LayerDefinitions.CHEST,
            "left", LayerDefinitions.CHEST,
            "right", LayerDefinitions.CHEST);

    private final ModelPart model;

    public ChestRenderer(BlockEntityRendererProvider.Context context) {
        this.model = context.bakeLayer(LayerDefinitions.CHEST);
    }
}
