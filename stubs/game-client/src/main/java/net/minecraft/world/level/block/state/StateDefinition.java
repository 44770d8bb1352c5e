/*
 * Stand-in for the game client's StateDefinition, in the stand-in client jar (stubs/game-client):
 * the states and properties of a block, as the plug-in's client dump enumerates them. A stand-in
 * block has one state and no properties.
 */
package net.minecraft.world.level.block.state;

import java.util.List;

/**
 * A block's states and properties.
 */
public final class StateDefinition {

    private final BlockState state;

    public StateDefinition(BlockState state) {
        this.state = state;
    }

    public List<BlockState> getPossibleStates() {
        return List.of(state);
    }

    /** None: the stand-in blocks have no properties. */
    public List<Object> getProperties() {
        return List.of();
    }
}
