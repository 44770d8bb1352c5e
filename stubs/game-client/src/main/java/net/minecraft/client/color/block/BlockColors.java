/*
 * Stand-in for the game client's BlockColors, in the stand-in client jar (stubs/game-client): the
 * tint sources of each tinted block, by tint index, as the plug-in's client dump asks for them.
 * The stand-in world's tinted blocks are the grass block and water.
 */
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The tint sources of the blocks.
 */
public final class BlockColors {

    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    /** The game's tints, for the registered blocks. */
    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        colors.register(BuiltInRegistries.BLOCK.get("grass_block"), BlockTintSources.grassBlock());
        colors.register(BuiltInRegistries.BLOCK.get("water"), BlockTintSources.water());
        return colors;
    }

    private void register(Block block, BlockTintSource... layers) {
        if (block != null) {
            sources.put(block, List.of(layers));
        }
    }

    /** The sources by tint index; empty for an untinted block. */
    public List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }

    public BlockTintSource getTintSource(BlockState state, int index) {
        return getTintSources(state).get(index);
    }
}
