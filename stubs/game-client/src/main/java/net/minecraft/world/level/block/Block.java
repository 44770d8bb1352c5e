/*
 * Stand-in for the game client's Block, in the stand-in client jar (stubs/game-client): a block of
 * the stand-in world. Each has one state and no properties, which is all the plug-in's client dump
 * needs of the stand-in's blocks: their light and their tints do not vary by state.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A block with its one state.
 */
public final class Block {

    private final StateDefinition stateDefinition;

    /** A block whose state gives {@code lightEmission} (0 to 15). */
    public Block(int lightEmission) {
        this.stateDefinition = new StateDefinition(new BlockState(this, lightEmission));
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.getPossibleStates().get(0);
    }
}
