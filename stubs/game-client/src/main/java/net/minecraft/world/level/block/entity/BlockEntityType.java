/*
 * Stand-in for the game client's BlockEntityType, in the stand-in client jar (stubs/game-client):
 * the kinds of block entity the stand-in world has, the chest and the sign, registered by the
 * stand-in Bootstrap. The plug-in's client dump names them through the registry.
 */
package net.minecraft.world.level.block.entity;

/**
 * A kind of block entity.
 */
public final class BlockEntityType {

    public static final BlockEntityType CHEST = new BlockEntityType();
    public static final BlockEntityType SIGN = new BlockEntityType();
}
