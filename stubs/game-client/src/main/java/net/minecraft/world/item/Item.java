/*
 * Stand-in for the game client's Item, in the stand-in client jar (stubs/game-client): the
 * plug-in's client dump only looks the class up, to tell registered items among the values it
 * writes. The stand-in game has no items.
 */
package net.minecraft.world.item;

/**
 * An item.
 */
public final class Item {
}
