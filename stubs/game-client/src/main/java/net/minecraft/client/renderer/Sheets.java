/*
 * Stand-in for the game client's Sheets, in the stand-in client jar (stubs/game-client): the
 * sprite of the regular chest by chest type, a static table that the plug-in's client dump writes
 * and its renderer reads. The dump also finds the client jar through this class.
 */
package net.minecraft.client.renderer;

import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Sprites of the block entity models.
 */
public final class Sheets {

    public static final Map<String, Identifier> CHEST_REGULAR = Map.of(
            "single", Identifier.withDefaultNamespace("entity/chest/normal"),
            "left", Identifier.withDefaultNamespace("entity/chest/normal"),
            "right", Identifier.withDefaultNamespace("entity/chest/normal"));

    private Sheets() {
    }
}
