/*
 * Stand-in for the game client's LayerDefinition, in the stand-in client jar (stubs/game-client):
 * an entity model layer before baking, with its texture size (the material field, which the
 * plug-in's client dump reads) and its parts, each a pivot and one box. bakeRoot makes the baked
 * part tree.
 */
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity model layer's definition.
 */
public final class LayerDefinition {

    /** The texture's size. */
    public record Material(int xTexSize, int yTexSize) {
    }

    /** A part: its pivot, its box's corner and size, and the box's texture offset. */
    private record Part(float x, float y, float z, int u, int v, float[] box) {
    }

    final Material material;
    private final Map<String, Part> parts = new LinkedHashMap<>();

    /** A layer drawn with a texture of {@code xTexSize} by {@code yTexSize}. */
    public LayerDefinition(int xTexSize, int yTexSize) {
        this.material = new Material(xTexSize, yTexSize);
    }

    /**
     * Adds a part pivoting at {@code (x, y, z)} with one box from {@code (bx, by, bz)} of size
     * {@code (w, h, d)}, unfolded on the texture from {@code (u, v)}.
     */
    public LayerDefinition part(String name, float x, float y, float z, int u, int v,
                                float bx, float by, float bz, float w, float h, float d) {
        parts.put(name, new Part(x, y, z, u, v, new float[] {bx, by, bz, w, h, d}));
        return this;
    }

    /** The baked root part, holding the parts as its children. */
    public ModelPart bakeRoot() {
        Map<String, ModelPart> children = new LinkedHashMap<>();
        parts.forEach((name, part) -> {
            float[] b = part.box();
            List<ModelPart.Cube> cubes = new ArrayList<>();
            cubes.add(new ModelPart.Cube(part.u(), part.v(), b[0], b[1], b[2], b[3], b[4], b[5],
                    material.xTexSize(), material.yTexSize()));
            children.put(name, new ModelPart(part.x(), part.y(), part.z(), cubes, Map.of()));
        });
        return new ModelPart(0, 0, 0, List.of(), children);
    }
}
