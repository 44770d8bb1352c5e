/*
 * Stand-in for the game client's BlockTintSource, in the stand-in client jar (stubs/game-client):
 * where a tinted block's colour comes from. The plug-in's client dump asks a source for its
 * colour by state (color) and, for a constant source, in a world (colorInWorld); the stand-in has
 * no world, so the place is not looked at.
 */
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A tint colour source.
 */
@FunctionalInterface
public interface BlockTintSource {

    /** The colour, as ARGB, for a state. */
    int color(BlockState state);

    /** The colour, as ARGB, for a state in a world at a place. */
    default int colorInWorld(BlockState state, Object level, Object pos) {
        return color(state);
    }
}
