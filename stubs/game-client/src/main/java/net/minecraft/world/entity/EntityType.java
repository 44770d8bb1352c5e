/*
 * Stand-in for the game client's EntityType, in the stand-in client jar (stubs/game-client): the
 * plug-in's client dump only looks the class up, to tell registered entity types among the values
 * it writes. The stand-in game registers no entity types.
 */
package net.minecraft.world.entity;

/**
 * A kind of entity.
 */
public final class EntityType {
}
