/*
 * Stand-in for the game client's EntityModelSet, in the stand-in client jar (stubs/game-client):
 * bakes model layers from the definitions it was made with. The plug-in's client dump makes it
 * with definitions that note every layer asked for, and hands it to the renderers it creates.
 */
package net.minecraft.client.model.geom;

import java.util.Map;

/**
 * The model layers, baked on asking.
 */
public final class EntityModelSet {

    private final Map<?, ?> roots;

    /** A set over the layer definitions by layer name. */
    public EntityModelSet(Map<?, ?> roots) {
        this.roots = roots;
    }

    /** The baked layer. */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        Object definition = roots.get(layer);
        if (!(definition instanceof LayerDefinition found)) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return found.bakeRoot();
    }
}
