/*
 * Stand-in for the game client's Identifier, in the stand-in client jar (stubs/game-client): a
 * namespaced name such as minecraft:stone, written as that text. The plug-in's client dump writes
 * identifiers by their text.
 */
package net.minecraft.resources;

/**
 * A namespaced name.
 */
public record Identifier(String namespace, String path) {

    /** The name in the game's own namespace, minecraft. */
    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
