/*
 * Stand-in for the game client's BlockTintSources, in the stand-in client jar
 * (stubs/game-client): the factories of tint sources that the plug-in's client dump calls to learn
 * each kind of source by its class. Every factory makes a source of a class of its own (a lambda
 * of its own). The biome sources take their colour from a biome, which the stand-in has none of,
 * so they leave a colour white; so do redstone and stem, which read the power and age properties
 * that no stand-in block has.
 */
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The tint source factories.
 */
public final class BlockTintSources {

    /** ARGB white: no tint. */
    private static final int WHITE = 0xFFFFFFFF;

    private BlockTintSources() {
    }

    public static BlockTintSource grass() {
        return state -> WHITE;
    }

    public static BlockTintSource grassBlock() {
        return state -> WHITE;
    }

    public static BlockTintSource doubleTallGrass() {
        return state -> WHITE;
    }

    public static BlockTintSource sugarCane() {
        return state -> WHITE;
    }

    public static BlockTintSource foliage() {
        return state -> WHITE;
    }

    public static BlockTintSource dryFoliage() {
        return state -> WHITE;
    }

    public static BlockTintSource water() {
        return state -> WHITE;
    }

    public static BlockTintSource waterParticles() {
        return state -> WHITE;
    }

    public static BlockTintSource redstone() {
        return state -> WHITE;
    }

    public static BlockTintSource stem() {
        return state -> WHITE;
    }

    /** One colour, in a world and elsewhere. */
    public static BlockTintSource constant(int color) {
        return state -> color;
    }

    /** One colour in a world and another elsewhere. */
    public static BlockTintSource constant(int inWorld, int elsewhere) {
        return new BlockTintSource() {
            @Override
            public int color(BlockState state) {
                return elsewhere;
            }

            @Override
            public int colorInWorld(BlockState state, Object level, Object pos) {
                return inWorld;
            }
        };
    }
}
