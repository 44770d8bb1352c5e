/*
 * Computes the colour, alpha and distance fog of one textured surface fragment. The constructor
 * fixes the fog mode and the horizontal look axis from the camera, and use binds the prepared
 * quads. Each shade call interpolates the eight per-vertex attributes of one fan triangle, samples
 * the quad's texture, applies the optional shadow map and the lighting model, and leaves the
 * result in the r, g, b, alpha and fog fields. use must come before the first shade, and callers
 * read the fields before the next shade overwrites them.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

/**
 * Decodes a textured surface fragment, then {@link Lighting lights} it.
 *
 * <p>A stateful object, not a shared value: {@link #use} binds the geometry,
 * then {@link #shade} produces one fragment's colour and depth fog, reused for
 * every fragment without allocating.
 */
final class SurfaceShader {

    private final Lighting lighting;
    private final ShadowMap shadow;
    private final Focus focus;
    private final double fogStart;
    private final double fogRange;
    private final double[] eye;
    private final double lookX;
    private final double lookZ;
    private final double steepness;
    /**
     * Scratch output that lighting.shade fills, kept so shading allocates nothing.
     */
    private final float[] lit = new float[3];

    private Prepared prepared;

    /**
     * Results of the last shade call; lit linear colour, then alpha in [0,1].
     */
    float r;
    float g;
    float b;
    float alpha;
    /** Distance fog amount. */
    float fog;

    SurfaceShader(Lighting lighting, ShadowMap shadow, Focus focus, Camera camera,
                  double fogStart, double fogEnd) {
        this.lighting = lighting;
        this.shadow = shadow;
        // Without a finite fog start there is no depth fog.
        boolean hasFogRange = focus != null && Double.isFinite(fogStart);
        this.focus = hasFogRange ? focus : null;
        this.fogStart = fogStart;
        // The range is kept at least 1e-6 so that an end at or before the start still yields a
        // positive divisor.
        this.fogRange = hasFogRange ? Math.max(1e-6, fogEnd - fogStart) : 1;
        boolean orthographic = camera.orthographic();
        // A null eye marks the orthographic camera and selects orthographicFog in shade.
        this.eye = orthographic ? null : new double[] {camera.eyeX(), camera.eyeZ()};
        double dx = camera.targetX() - camera.eyeX();
        double dy = camera.targetY() - camera.eyeY();
        double dz = camera.targetZ() - camera.eyeZ();
        double horizontal = Math.hypot(dx, dz);
        double depth = Math.hypot(horizontal, dy);
        // The camera looks straight down when there is no horizontal part of the
        // view vector to project onto; its fog needs no look-axis at all.
        boolean lookingDown = horizontal <= 1e-9 * depth;
        this.lookX = lookingDown ? 0 : dx / horizontal;
        this.lookZ = lookingDown ? 0 : dz / horizontal;
        // Steepness is the vertical share of the view direction: 1 when looking straight down,
        // near 0 when looking level.
        this.steepness = lookingDown ? 1 : Math.abs(dy) / depth;
    }

    void use(Prepared quads) {
        this.prepared = quads;
    }

    /**
     * Shades the fragment of triangle {@code fan} of the quad at barycentrics
     * (b1, b2). {@code lod} is the mip level handed to {@link TextureSampler#sample}.
     */
    void shade(int quad, int fan, boolean backFace, float b1, float b2, float lod) {
        Prepared p = prepared;
        float[] v = p.vertices;
        // Four vertices of eight floats per quad.
        int base = quad * 4 * Mesh.VERTEX_FLOATS;
        int ta = base + (1 + fan) * Mesh.VERTEX_FLOATS;
        int tb = ta + Mesh.VERTEX_FLOATS;
        // The three weights sum to 1; b0 belongs to vertex 0, shared by both fans.
        float b0 = 1 - b1 - b2;
        float worldX = v[base] * b0 + v[ta] * b1 + v[tb] * b2;
        float worldY = v[base + 1] * b0 + v[ta + 1] * b1 + v[tb + 1] * b2;
        float worldZ = v[base + 2] * b0 + v[ta + 2] * b1 + v[tb + 2] * b2;
        float u = v[base + 3] * b0 + v[ta + 3] * b1 + v[tb + 3] * b2;
        float vv = v[base + 4] * b0 + v[ta + 4] * b1 + v[tb + 4] * b2;
        float ao = v[base + 5] * b0 + v[ta + 5] * b1 + v[tb + 5] * b2;
        float sky = v[base + 6] * b0 + v[ta + 6] * b1 + v[tb + 6] * b2;
        float block = v[base + 7] * b0 + v[ta + 7] * b1 + v[tb + 7] * b2;

        int argb = p.sampler(quad).sample(u, vv, lod);
        if (p.layer(quad) == Layer.SOLID.ordinal()) {
            // Solid geometry is always opaque.
            argb |= 0xff000000;
        }
        // A back face is lit with its normal reversed, so it faces the viewer like a front face.
        float nx = backFace ? -p.normalX(quad) : p.normalX(quad);
        float ny = backFace ? -p.normalY(quad) : p.normalY(quad);
        float nz = backFace ? -p.normalZ(quad) : p.normalZ(quad);
        // Without a shadow map every fragment counts as fully lit.
        float occlusion = shadow == null ? 1
                : shadow.light(worldX, worldY, worldZ, nx, ny, nz);
        lighting.shade(argb, p.tint(quad), ao, sky, block, nx, ny, nz,
                p.shade(quad), p.emission(quad), occlusion, lit);
        r = lit[0];
        g = lit[1];
        b = lit[2];
        // Alpha comes from the texel's top byte, after the solid override.
        alpha = (argb >>> 24) / 255f;
        if (focus == null) {
            fog = 0;
        } else if (eye == null) {
            fog = focus.orthographicFog(worldX, worldZ, lookX, lookZ, steepness, fogStart, fogRange);
        } else {
            fog = focus.fog(worldX, worldZ, eye, fogStart, fogRange);
        }
    }
}
