/*
 * Stand-in for the game client's EntityRendererProvider, in the stand-in client jar
 * (stubs/game-client): makes an entity renderer from a context that bakes model layers. The
 * plug-in's client dump builds the context around its own model set.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Makes an entity renderer.
 */
@FunctionalInterface
public interface EntityRendererProvider {

    Object create(Context context);

    /** What a renderer is made with: the model layers. */
    final class Context {

        private final EntityModelSet modelSet;

        public Context(EntityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.bakeLayer(layer);
        }
    }
}
