/*
 * Stand-in for the game client's BlockState, in the stand-in client jar (stubs/game-client): the
 * one state of a stand-in block, with the light it gives, which the plug-in's client dump reads.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/**
 * A state of a block.
 */
public final class BlockState {

    private final Block block;
    private final int lightEmission;

    public BlockState(Block block, int lightEmission) {
        this.block = block;
        this.lightEmission = lightEmission;
    }

    public Block getBlock() {
        return block;
    }

    /** The light the state gives, 0 to 15. */
    public int getLightEmission() {
        return lightEmission;
    }
}
