/*
 * Stand-in for the game client's BuiltInRegistries, in the stand-in client jar
 * (stubs/game-client): the four registries that the plug-in's client dump reads, empty until the
 * stand-in Bootstrap fills them. The stand-in has no items and no entity types, so those two stay
 * empty.
 */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's registries.
 */
public final class BuiltInRegistries {

    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>();
    public static final Registry<BlockEntityType> BLOCK_ENTITY_TYPE = new Registry<>();

    private BuiltInRegistries() {
    }
}
