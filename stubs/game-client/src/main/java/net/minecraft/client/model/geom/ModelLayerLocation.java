/*
 * Stand-in for the game client's ModelLayerLocation, in the stand-in client jar
 * (stubs/game-client): the name of one entity model layer, such as minecraft:chest#main, which the
 * plug-in's client dump writes as that text.
 */
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/**
 * A model and one of its layers.
 */
public record ModelLayerLocation(Identifier model, String layer) {

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
