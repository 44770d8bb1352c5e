/*
 * Stand-in for the game client's ModelPart, in the stand-in client jar (stubs/game-client): one
 * baked part of an entity model, with the fields that the plug-in's client dump reads (pivot,
 * rotation, scale, visibility, cubes, named children). A cube is a box unfolded on the texture
 * from its offset: the top and bottom faces above, the four sides in a row below them (west,
 * north, east, south); each face is a polygon of four vertices with their texture coordinates as
 * fractions of the texture's size.
 */
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

/**
 * A baked model part.
 */
public final class ModelPart {

    /** A vertex: its place and its texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
    }

    /** A face. */
    public record Polygon(Vertex[] vertices) {
    }

    /** A box and its six faces. */
    public static final class Cube {

        final Polygon[] polygons;

        /**
         * A box from {@code (x, y, z)} of size {@code (w, h, d)}, unfolded on a texture of
         * {@code texWidth} by {@code texHeight} from the offset {@code (u, v)}.
         */
        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, int texWidth, int texHeight) {
            float x1 = x + w;
            float y1 = y + h;
            float z1 = z + d;
            // The texture columns of the unfolded box, left to right, and its two rows.
            float c0 = u;
            float c1 = u + d;
            float c2 = u + d + w;
            float c3 = u + d + w + d;
            float c4 = u + d + w + d + w;
            float r0 = v;
            float r1 = v + d;
            float r2 = v + d + h;
            float[][][] faces = {
                    // bottom and top
                    {{x1, y, z1, c2, r1}, {x, y, z1, c1, r1}, {x, y, z, c1, r0}, {x1, y, z, c2, r0}},
                    {{x1, y1, z, c2 + w, r1}, {x, y1, z, c2, r1}, {x, y1, z1, c2, r0}, {x1, y1, z1, c2 + w, r0}},
                    // north, south, west, east
                    {{x1, y, z, c2, r2}, {x, y, z, c1, r2}, {x, y1, z, c1, r1}, {x1, y1, z, c2, r1}},
                    {{x, y, z1, c4, r2}, {x1, y, z1, c3, r2}, {x1, y1, z1, c3, r1}, {x, y1, z1, c4, r1}},
                    {{x, y, z, c1, r2}, {x, y, z1, c0, r2}, {x, y1, z1, c0, r1}, {x, y1, z, c1, r1}},
                    {{x1, y, z1, c3, r2}, {x1, y, z, c2, r2}, {x1, y1, z, c2, r1}, {x1, y1, z1, c3, r1}},
            };
            polygons = new Polygon[faces.length];
            for (int f = 0; f < faces.length; f++) {
                Vertex[] vertices = new Vertex[4];
                for (int i = 0; i < 4; i++) {
                    float[] p = faces[f][i];
                    vertices[i] = new Vertex(p[0], p[1], p[2], p[3] / texWidth, p[4] / texHeight);
                }
                polygons[f] = new Polygon(vertices);
            }
        }
    }

    final float x;
    final float y;
    final float z;
    final float xRot = 0;
    final float yRot = 0;
    final float zRot = 0;
    final float xScale = 1;
    final float yScale = 1;
    final float zScale = 1;
    final boolean visible = true;
    final boolean skipDraw = false;
    final List<Cube> cubes;
    final Map<String, ModelPart> children;

    /** A part with its pivot at {@code (x, y, z)}. */
    public ModelPart(float x, float y, float z, List<Cube> cubes, Map<String, ModelPart> children) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.cubes = cubes;
        this.children = children;
    }
}
