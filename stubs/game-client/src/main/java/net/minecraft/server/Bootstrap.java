/*
 * Stand-in for the game client's Bootstrap, in the stand-in client jar (stubs/game-client): the
 * plug-in's client dump calls bootStrap before it reads the registries. It registers what the
 * stand-in game holds: the blocks of the stand-in world (each with one state and the light it
 * gives) and the block entity types of its chest and sign.
 */
package net.minecraft.server;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Fills the registries.
 */
public final class Bootstrap {

    private static boolean done;

    private Bootstrap() {
    }

    /** Registers the blocks and block entity types, once. */
    public static synchronized void bootStrap() {
        if (done) {
            return;
        }
        done = true;
        block("air", 0);
        block("stone", 0);
        block("dirt", 0);
        block("grass_block", 0);
        block("bedrock", 0);
        block("oak_planks", 0);
        block("oak_log", 0);
        block("glass", 0);
        block("water", 0);
        block("chest", 0);
        block("oak_sign", 0);
        block("oak_wall_sign", 0);
        block("torch", 14);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register("chest", BlockEntityType.CHEST);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register("sign", BlockEntityType.SIGN);
    }

    private static void block(String name, int lightEmission) {
        BuiltInRegistries.BLOCK.register(name, new Block(lightEmission));
    }
}
