/*
 * Draws end portal and end gateway blocks as full-bright cube faces carrying one generated texture
 * per kind. The renderers returned by portal() and gateway() fetch that texture lazily: the first
 * call bakes it from two textures supplied by Models, caches it in a volatile field, and later
 * calls reuse it. Baking walks every texel of a 256-square image, mixing a tinted sky sample with
 * one tinted starfield sample per layer. When faces are placed, cube derives texture coordinates
 * from the block's world position, so neighbouring blocks continue the pattern across a TILE-block
 * span.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

/**
 * The end portal and the end gateway. What they show is a baked texture: the
 * End sky, overlaid with the {@code end_portal} starfield at sixteen layers
 * (fifteen on the portal), each rotated and scaled on its own.
 */
final class EndPortals {

    /** The per-layer tint, r, g, b. */
    private static final float[][] COLOURS = {
            { 0.022087F, 0.098399F, 0.110818F }, { 0.011892F, 0.095924F, 0.089485F },
            { 0.027636F, 0.101689F, 0.100326F }, { 0.046564F, 0.109883F, 0.114838F },
            { 0.064901F, 0.117696F, 0.097189F }, { 0.063761F, 0.086895F, 0.123646F },
            { 0.084817F, 0.111994F, 0.16638F }, { 0.097489F, 0.15412F, 0.091064F },
            { 0.106152F, 0.131144F, 0.195191F }, { 0.097721F, 0.110188F, 0.187229F },
            { 0.133516F, 0.138278F, 0.148582F }, { 0.070006F, 0.243332F, 0.235792F },
            { 0.196766F, 0.142899F, 0.214696F }, { 0.047281F, 0.315338F, 0.32197F },
            { 0.204675F, 0.39001F, 0.302066F }, { 0.080955F, 0.314821F, 0.661491F } };

    /** Starfield layers baked for the portal and for the gateway. */
    static final int PORTAL_LAYERS = 15;
    static final int GATEWAY_LAYERS = 16;

    /** The number of blocks one copy of the texture spans. */
    static final int TILE = 4;

    /**
     * Supplies both the source textures for baking and the portal's transform.
     */
    private final Models models;
    /**
     * Lazily baked, one per kind; volatile so a texture baked on one thread is seen whole on
     * another.
     */
    private volatile Texture portal, gateway;

    EndPortals(Models models) {
        this.models = models;
    }

    Renderer portal() {
        return (data, state, out) -> {
            // The portal uses a named transform from Models; if it or the texture is missing, the
            // block draws nothing.
            PoseStack transform = models.transform("renderer.blockentity.TheEndPortalRenderer", "TRANSFORMATION");
            Texture sky = portalSky();
            if (transform != null && sky != null) {
                // Only the top and bottom faces are drawn for the portal.
                cube(transform, sky, out, Face.UP, Face.DOWN);
            }
        };
    }

    Renderer gateway() {
        return (data, state, out) -> {
            Texture sky = gatewaySky();
            if (sky != null) {
                // The gateway uses an identity pose and all six faces.
                cube(new PoseStack(), sky, out, Face.values());
            }
        };
    }

    /**
     * Emits the given faces of the unit cube through the transform, textured
     * by world position and at full brightness.
     */
    private void cube(PoseStack transform, Texture texture, BlockEntityOutput out, Face... faces) {
        for (Face face : faces) {
            float[] local = corners(face);
            float[] xyz = new float[12];
            float[] uv = new float[8];
            for (int v = 0; v < 4; v++) {
                float x = local[v * 3];
                float y = local[v * 3 + 1];
                float z = local[v * 3 + 2];
                transform.point(x, y, z, xyz, v * 3);
                // Tile the texture across TILE blocks by world position.
                float u = face.dx != 0
                        ? Math.floorMod(out.z(), TILE) + z
                        : Math.floorMod(out.x(), TILE) + x;
                // On side faces the vertical coordinate uses 1 - y, so it grows downward on the
                // block.
                float w = face.dy != 0
                        ? Math.floorMod(out.z(), TILE) + z
                        : Math.floorMod(out.y(), TILE) + 1 - y;
                uv[v * 2] = u / TILE;
                uv[v * 2 + 1] = w / TILE;
            }
            // White tint and full-bright light (FULL_BRIGHT) keep the baked colours as they are.
            out.quad(xyz, uv, texture, Layer.SOLID, 0xFFFFFF, BlockEntityOutput.FULL_BRIGHT, false, false);
        }
    }

    /** A face's four corners in a cube that fills the block, x, y, z each. */
    static float[] corners(Face face) {
        return switch (face) {
            case DOWN -> new float[] { 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1 };
            case UP -> new float[] { 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0 };
            case NORTH -> new float[] { 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0 };
            case SOUTH -> new float[] { 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1 };
            case WEST -> new float[] { 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1 };
            case EAST -> new float[] { 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0 };
        };
    }

    private Texture portalSky() {
        // Reads the field once into a local; two threads racing here may both bake, and the last
        // write wins.
        Texture built = portal;
        if (built == null) {
            built = bake(PORTAL_LAYERS);
            portal = built;
        }
        return built;
    }

    private Texture gatewaySky() {
        Texture built = gateway;
        if (built == null) {
            built = bake(GATEWAY_LAYERS);
            gateway = built;
        }
        return built;
    }

    /** Bakes the texture, or {@code null} when the sky or starfield is missing. */
    private Texture bake(int layers) {
        // Both faces of the result depend on these two textures, so a missing one leaves the
        // portal or gateway undrawn.
        Texture sky = models.texture("environment/end_sky");
        Texture stars = models.texture("entity/end_portal/end_portal");
        if (sky == null || stars == null) {
            return null;
        }
        return build(sky, stars, layers);
    }

    /**
     * A 256×256 texture: the tinted sky plus each tinted starfield layer,
     * summed per texel.
     */
    static Texture build(Texture sky, Texture stars, int layers) {
        int size = 256;
        int[] argb = new int[size * size];
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                // Texel centres are mapped into 0..0.5: px = 0 gives s = 0.5 / 256 * 0.5 ≈
                // 0.00098.
                float s = (px + 0.5F) / size * 0.5F;
                float t = (py + 0.5F) / size * 0.5F;

                // The sky underneath, with the first tint.
                int base = sample(sky, s, t);
                float r = ((base >> 16) & 0xFF) * COLOURS[0][0];
                float g = ((base >> 8) & 0xFF) * COLOURS[0][1];
                float b = (base & 0xFF) * COLOURS[0][2];
                for (int i = 0; i < layers; i++) {
                    // Layers are numbered from 1, because layer() divides by its layer number.
                    float[] at = layer(i + 1, s, t);
                    int star = sample(stars, at[0], at[1]);
                    r += ((star >> 16) & 0xFF) * COLOURS[i][0];
                    g += ((star >> 8) & 0xFF) * COLOURS[i][1];
                    b += (star & 0xFF) * COLOURS[i][2];
                }
                // Channel sums can exceed 255 and are clamped; alpha is always opaque.
                argb[py * size + px] = 0xFF000000 | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        // The layer count is part of the id, so the portal and gateway textures stay distinct.
        return Texture.still("minecraft:special/end_portal_" + layers, size, size, argb);
    }

    /**
     * One layer's coordinates into the starfield: rotated by an angle that
     * depends on the layer, scaled smaller the deeper it is, and shifted.
     */
    static float[] layer(float layer, float s, float t) {
        double angle = Math.toRadians((layer * layer * 4321.0 + layer * 9.0) * 2.0);
        // Deeper layers get a smaller scale: layer 1 gives (4.5 - 0.25) * 2 = 8.5, and layer 16
        // gives (4.5 - 4) * 2 = 1.
        double scale = (4.5 - layer / 4.0) * 2.0;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = (s * cos - t * sin) * scale + 17.0 / layer;
        double y = (s * sin + t * cos) * scale;
        // The results often fall outside 0..1; sample wraps them.
        return new float[] { (float) (0.5 * x + 0.25), (float) (0.5 * y + 0.25) };
    }

    /** Nearest texel of the first frame, wrapping. */
    private static int sample(Texture texture, float u, float v) {
        // Wrapping example: u = 1.25 on a 16-wide texture gives floor(20) = 20, and 20 mod 16 = 4.
        int x = Math.floorMod((int) Math.floor(u * texture.width()), texture.width());
        int y = Math.floorMod((int) Math.floor(v * texture.frameHeight()), texture.frameHeight());
        // Rows come only from the first frame's height, so any later animation frames are never
        // read.
        return texture.argb()[y * texture.width() + x];
    }

    private static int clamp(float value) {
        // Rounds to the nearest whole value, then holds it within 0..255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
