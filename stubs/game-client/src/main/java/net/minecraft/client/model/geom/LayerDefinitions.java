/*
 * Stand-in for the game client's LayerDefinitions, in the stand-in client jar (stubs/game-client):
 * the entity model layers that the plug-in's client dump bakes and writes (createRoots), with the
 * names the stand-in renderers bake them by. They are the layers the stand-in world needs: the
 * chest, the oak sign, and the player with wide and slim arms.
 */
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * The model layers.
 */
public final class LayerDefinitions {

    public static final ModelLayerLocation CHEST = main("chest");
    public static final ModelLayerLocation OAK_SIGN = main("sign/oak");
    public static final ModelLayerLocation PLAYER = main("player");
    public static final ModelLayerLocation PLAYER_SLIM = main("player_slim");

    private LayerDefinitions() {
    }

    /** Every layer's definition by its name. */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new LinkedHashMap<>();
        roots.put(CHEST, new LayerDefinition(64, 64)
                .part("bottom", 0, 0, 0, 0, 19, 1, 0, 1, 14, 10, 14)
                .part("lid", 0, 9, 1, 0, 0, 1, 0, 0, 14, 5, 14)
                .part("lock", 0, 9, 1, 0, 0, 7, -2, 14, 2, 4, 1));
        roots.put(OAK_SIGN, new LayerDefinition(64, 32)
                .part("sign", 0, 0, 0, 0, 0, -12, -14, -1, 24, 12, 2)
                .part("stick", 0, 0, 0, 0, 14, -1, -2, -1, 2, 14, 2));
        roots.put(PLAYER, player(4, 2, -3));
        roots.put(PLAYER_SLIM, player(3, 2.5F, -2));
        return roots;
    }

    /** The player with arms {@code arm} wide, pivoting at height {@code armY}, the right one from {@code rightArmX}. */
    private static LayerDefinition player(float arm, float armY, float rightArmX) {
        return new LayerDefinition(64, 64)
                .part("head", 0, 0, 0, 0, 0, -4, -8, -4, 8, 8, 8)
                .part("body", 0, 0, 0, 16, 16, -4, 0, -2, 8, 12, 4)
                .part("right_arm", -5, armY, 0, 40, 16, rightArmX, -2, -2, arm, 12, 4)
                .part("left_arm", 5, armY, 0, 32, 48, -1, -2, -2, arm, 12, 4)
                .part("right_leg", -1.9F, 12, 0, 0, 16, -2, 0, -2, 4, 12, 4)
                .part("left_leg", 1.9F, 12, 0, 16, 48, -2, 0, -2, 4, 12, 4);
    }

    private static ModelLayerLocation main(String model) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), "main");
    }
}
