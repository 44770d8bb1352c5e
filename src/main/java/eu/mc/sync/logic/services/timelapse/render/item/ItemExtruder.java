/*
 * Builds the quads for a flat sprite shaped as a thin slab in unit-cube coordinates. Two faces
 * cover the whole sprite at the back and front depths. Then each pixel row is scanned for runs of
 * opaque pixels whose upper or lower neighbour is transparent, and each column for runs with
 * transparent left or right neighbours. Each run becomes one side quad. Only frameHeight rows of
 * the pixel array are scanned.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.List;

/** Extrudes a sprite into a thin slab: front and back faces plus side faces along opaque edges. */
final class ItemExtruder {

    /**
     * BACK and FRONT are 7.5/16 and 8.5/16, centring a slab one sixteenth thick on z = 0.5.
     */
    private static final float BACK = 0.46875f;
    private static final float FRONT = 0.53125f;

    private ItemExtruder() {}

    static void extrude(Texture texture, int tintIndex, Layer layer, List<BakedQuad> out) {
        // Front and back faces covering the whole sprite.
        out.add(quad(new float[]{0, 1, FRONT, 0, 0, FRONT, 1, 0, FRONT, 1, 1, FRONT},
                new float[]{0, 0, 0, 1, 1, 1, 1, 0}, texture, Face.SOUTH, tintIndex, layer));
        // The back face reverses the vertex order so it faces the other way, but each corner keeps
        // the same uv as on the front.
        out.add(quad(new float[]{1, 1, BACK, 1, 0, BACK, 0, 0, BACK, 0, 1, BACK},
                new float[]{1, 0, 1, 1, 0, 1, 0, 0}, texture, Face.NORTH, tintIndex, layer));

        int w = texture.width(), h = texture.frameHeight();
        int[] argb = texture.argb();
        for (int y = 0; y < h; y++) {
            rows(argb, w, h, y, -1, texture, tintIndex, layer, out);
            rows(argb, w, h, y, 1, texture, tintIndex, layer, out);
        }
        for (int x = 0; x < w; x++) {
            columns(argb, w, h, x, -1, texture, tintIndex, layer, out);
            columns(argb, w, h, x, 1, texture, tintIndex, layer, out);
        }
    }

    private static void rows(int[] argb, int w, int h, int y, int dy,
            Texture texture, int tint, Layer layer, List<BakedQuad> out) {
        int start = -1;
        // The loop runs to x == w so that a run reaching the right edge still closes. For example,
        // with w = 16 and opaque pixels 3..6 under a transparent row, one UP quad spans x 3/16 to
        // 7/16.
        for (int x = 0; x <= w; x++) {
            boolean edge = x < w && opaque(argb, w, h, x, y) && !opaque(argb, w, h, x, y + dy);
            if (edge && start < 0) {
                start = x;
            } else if (!edge && start >= 0) {
                float x0 = (float) start / w;
                float x1 = (float) x / w;
                float v0 = (float) y / h;
                float v1 = (float) (y + 1) / h;
                // Side faces sample the pixel row itself, so v covers exactly one pixel.
                float u0 = x0, u1 = x1;
                if (dy < 0) {
                    // Image y grows downward while model y grows upward, so the top edge of row y
                    // is at 1 - y/h, and row 0 of a 16-pixel sprite sits at 1.
                    float py = 1f - (float) y / h;
                    out.add(quad(new float[]{x0, py, BACK, x0, py, FRONT, x1, py, FRONT, x1, py, BACK},
                            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, texture, Face.UP, tint, layer));
                } else {
                    // The bottom edge of row y is at 1 - (y+1)/h.
                    float py = 1f - (float) (y + 1) / h;
                    out.add(quad(new float[]{x0, py, FRONT, x0, py, BACK, x1, py, BACK, x1, py, FRONT},
                            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, texture, Face.DOWN, tint, layer));
                }
                start = -1;
            }
        }
    }

    private static void columns(int[] argb, int w, int h, int x, int dx,
            Texture texture, int tint, Layer layer, List<BakedQuad> out) {
        int start = -1;
        for (int y = 0; y <= h; y++) {
            boolean edge = y < h && opaque(argb, w, h, x, y) && !opaque(argb, w, h, x + dx, y);
            if (edge && start < 0) {
                start = y;
            } else if (!edge && start >= 0) {
                // y1 is the top of the run and y0 its bottom. u covers the single pixel column.
                float y1 = 1f - (float) start / h;
                float y0 = 1f - (float) y / h;
                float u0 = (float) x / w;
                float u1 = (float) (x + 1) / w;
                float v0 = (float) start / h;
                float v1 = (float) y / h;
                if (dx < 0) {
                    float px = (float) x / w;
                    out.add(quad(new float[]{px, y1, BACK, px, y0, BACK, px, y0, FRONT, px, y1, FRONT},
                            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, texture, Face.WEST, tint, layer));
                } else {
                    float px = (float) (x + 1) / w;
                    out.add(quad(new float[]{px, y1, FRONT, px, y0, FRONT, px, y0, BACK, px, y1, BACK},
                            new float[]{u0, v0, u0, v1, u1, v1, u1, v0}, texture, Face.EAST, tint, layer));
                }
                start = -1;
            }
        }
    }

    private static boolean opaque(int[] argb, int w, int h, int x, int y) {
        // Pixels outside the sprite count as transparent, so opaque pixels on the border get side
        // faces. Any non-zero alpha counts as opaque.
        return x >= 0 && y >= 0 && x < w && y < h && (argb[y * w + x] >>> 24) != 0;
    }

    private static BakedQuad quad(float[] xyz, float[] uv, Texture texture, Face face, int tint, Layer layer) {
        return new BakedQuad(xyz, uv, texture, null, face, tint, face, 0, layer);
    }
}
