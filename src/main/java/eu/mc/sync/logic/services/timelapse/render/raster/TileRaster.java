/*
 * Rasterises quads tile by tile into whichever target was bound last. A target call binds either
 * the region's colour buffers with a shader or a bare screen depth map, and begin sets the tile
 * window. Then drawOpaque or drawTranslucent walks the quads binned to that cell, projecting each,
 * splitting its two fans into triangles and stepping their plane equations per pixel.
 * Perspective-correct barycentrics and a texture level of detail are derived per fragment. Opaque
 * fragments are depth tested, cutout tested and shaded inline, while translucent fragments are
 * only depth tested and handed on.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

/**
 * Rasterises one tile at a time: projects a binned quad, rasterises its two
 * corner fans over the tile window, and either resolves the single fragment
 * inline ({@link #drawOpaque}) or reports candidates to a {@link Blender}
 * ({@link #drawTranslucent}). A single instance serves one worker
 * sequentially; every per-render buffer is reached through fields so the
 * rasteriser allocates nothing per quad or per fragment.
 */
final class TileRaster {

    /** Square tile edge in pixels. */
    static final int TILE = Bins.TILE;

    /** Upper bound on footprint anisotropy in level-of-detail selection. */
    static final int MAX_ANISOTROPY = 16;

    /** Resolves coverage that {@link #drawTranslucent} reports. */
    interface Blender {

        /** One fragment of one triangle. */
        void blend(int pixel, int x, int y, int quad, int fan, boolean backFace,
                              float b1, float b2, float lod);
    }

    /** The projection quads are drawn through. */
    final Projection projection;

    /**
     * Reused per quad; its per-fan arrays hold the clipped polygon of the last projected quad.
     */
    private final QuadProjector projector;
    /**
     * Holds the edge and plane setup of the triangle being rasterised.
     */
    private final Triangle triangle = new Triangle();

    /** Target buffers; indices are relative to the origin. */
    private int originX;
    private int originY;
    private int stride;
    private int limitX;
    private int limitY;

    private float[] depth;

    /**
     * Unit per pixel for depth ties; null marks a depth-only target.
     */
    private int[] units;

    private float[] red;
    private float[] green;
    private float[] blue;

    private float[] fog;

    /** Shades opaque fragments; null for depth-only targets. */
    private SurfaceShader shader;

    /**
     * Current tile window in screen pixels; x1 and y1 are clipped to the target's limits.
     */
    int x0;
    int y0;
    int x1;
    int y1;
    /** Quads being drawn. */
    private Prepared prepared;

    /**
     * Texture coordinate of fan vertex 0 and its deltas to the fan's other two vertices, so u = u0
     * + du1*b1 + du2*b2.
     */
    private float u0;
    private float du1;
    private float du2;
    private float v0;
    private float dv1;
    private float dv2;
    private float texelsU;
    private float texelsV;
    private int unit;
    private Blender blender;

    TileRaster(Projection projection) {
        this.projection = projection;
        projector = new QuadProjector(projection);
    }

    /** Binds the depth/colour/fog buffers one tile at a time rasterises into. */
    TileRaster target(RegionBuffers region, SurfaceShader shader) {
        this.originX = region.x0;
        this.originY = region.y0;
        this.stride = region.width;
        this.limitX = region.x0 + region.width;
        this.limitY = region.y0 + region.height;
        this.depth = region.depth;
        this.units = region.units;
        this.red = region.red;
        this.green = region.green;
        this.blue = region.blue;
        this.fog = region.fog;
        this.shader = shader;
        return this;
    }

    /**
     * Binds a per-screen-pixel depth map for depth-only draws. No surface is
     * shaded against these buffers.
     */
    TileRaster target(float[] depthMap) {
        this.originX = 0;
        this.originY = 0;
        this.stride = projection.width;
        this.limitX = projection.width;
        this.limitY = projection.height;
        this.depth = depthMap;
        this.units = null;
        this.shader = null;
        return this;
    }

    /** Sets the pixel window for the next tile. */
    void begin(Bins bins, int cell) {
        // For example, with tilesX 4 and tileX0 1, cell 6 sits in column 2 and row 1, so x0 = 3 *
        // 64 = 192.
        x0 = (bins.tileX0 + cell % bins.tilesX) * TILE;
        y0 = (bins.tileY0 + cell / bins.tilesX) * TILE;
        x1 = Math.min(x0 + TILE, limitX);
        y1 = Math.min(y0 + TILE, limitY);
    }

    /** Screen pixel to depth-buffer index, for a {@link Blender}. */
    int index(int x, int y) {
        return (y - originY) * stride + (x - originX);
    }

    /** Opaque pass: keeps the nearest fragment per pixel. */
    void drawOpaque(Prepared quads, Bins bins, int cell) {
        // Back faces are culled only when drawing colour; depth-only targets
        // keep them.
        this.prepared = quads;
        // The culling switch follows the bound target: only a colour target has units.
        boolean cull = units != null;
        for (int i = bins.start[cell], end = bins.start[cell + 1]; i < end; i++) {
            int quad = bins.quads[i];
            // Each bin's quads lie in bins.quads between start[cell] and start[cell + 1].
            draw(quad, cull && !quads.doubleSided(quad), false);
        }
    }

    /**
     * Translucent pass: reports fragments to {@code blender} and leaves buffer
     * writes to it.
     */
    void drawTranslucent(Prepared quads, Bins bins, int cell, Blender blender) {
        prepared = quads;
        this.blender = blender;
        for (int i = bins.start[cell], end = bins.start[cell + 1]; i < end; i++) {
            int quad = bins.quads[i];
            // Unlike the opaque pass, single-sided quads are always culled here.
            draw(quad, !quads.doubleSided(quad), true);
        }
    }

    /** Projects one quad and rasterises its fans; opaque sampling goes inline. */
    private void draw(int quad, boolean cull, boolean translucent) {
        // Nothing is drawn when projection rejects the quad, for example when it is culled.
        if (!projector.project(prepared.vertices, quad, cull)) {
            return;
        }
        TextureSampler sampler = prepared.sampler(quad);
        boolean cutout = prepared.layer(quad) == Layer.CUTOUT.ordinal();
        unit = prepared.unit(quad);
        for (int fan = 0; fan < 2; fan++) {
            // Each fan may clip to a polygon with a different corner count, or vanish.
            int corners = projector.count[fan];
            if (corners == 0) {
                continue;
            }
            texture(quad, fan, sampler);
            // Fan triangulation of the projected polygon.
            for (int corner = 1; corner + 1 < corners; corner++) {
                if (!triangle.setup(projector.sx[fan], projector.sy[fan], projector.depth[fan],
                        projector.q[fan], projector.p1[fan], projector.p2[fan],
                        0, corner, corner + 1, x0, y0, x1, y1)) {
                    continue;
                }
                if (translucent) {
                    rasterTranslucent(quad, fan, projector.back[fan]);
                } else {
                    // Only cutout quads pass a sampler for the alpha test; solid ones skip the
                    // texture read here.
                    rasterOpaque(quad, fan, projector.back[fan], cutout ? sampler : null);
                }
            }
        }
    }

    /** Primes the per-fan texture walk; constant across the fan's spans. */
    private void texture(int quad, int fan, TextureSampler sampler) {
        float[] v = prepared.vertices;
        // Four vertices of eight floats per quad; texture coordinates at offset 3.
        int base = quad * 4 * Mesh.VERTEX_FLOATS + 3;
        int ta = base + (1 + fan) * Mesh.VERTEX_FLOATS;
        int tb = ta + Mesh.VERTEX_FLOATS;
        u0 = v[base];
        v0 = v[base + 1];
        du1 = v[ta] - u0;
        dv1 = v[ta + 1] - v0;
        du2 = v[tb] - u0;
        dv2 = v[tb + 1] - v0;
        texelsU = sampler.width;
        texelsV = sampler.frameHeight;
    }

    /** Opaque and cutout fragments; {@code cutout} is null for solid. */
    private void rasterOpaque(int quad, int fan, boolean back, TextureSampler cutout) {
        Triangle t = triangle;
        float[] depth = this.depth;
        int[] units = this.units;
        int unit = this.unit;
        for (int y = t.minJ; y <= t.maxJ; y++) {
            if (!t.span(y)) {
                continue;
            }
            // Per-row terms, evaluated at the pixel centre.
            double py = y + 0.5;
            // Depth, q, p1 and p2 are planes in screen space; the y terms are folded once per row.
            double zRow = t.depthC + t.depthY * py;
            double qRow = t.qC + t.qY * py;
            double p1Row = t.p1C + t.p1Y * py;
            double p2Row = t.p2C + t.p2Y * py;
            // Adding x gives the same index as index(x, y).
            int row = (y - originY) * stride - originX;
            for (int x = t.spanStart; x < t.spanEnd; x++) {
                double px = x + 0.5;
                float z = (float) (zRow + t.depthX * px);
                int at = row + x;
                // A larger z is nearer: fragments with z below the stored depth are skipped.
                float stored = depth[at];
                // Closer wins; at an identical depth, an equal or higher unit
                // takes the pixel.
                if (z < stored || (z == stored && units != null && unit < units[at])) {
                    continue;
                }
                // One projective divide per fragment.
                double wPerspective = 1.0 / (qRow + t.qX * px);
                float b1 = (float) ((p1Row + t.p1X * px) * wPerspective);
                float b2 = (float) ((p2Row + t.p2X * px) * wPerspective);
                // Cutout quads pick the level along the footprint's minor axis, solid quads along
                // its major axis.
                float lod = lod(b1, b2, wPerspective, cutout != null);
                // Cutout fragments discarded for alpha < 128 never write depth
                // and never shade.
                if (cutout != null) {
                    float u = u0 + du1 * b1 + du2 * b2;
                    float vv = v0 + dv1 * b1 + dv2 * b2;
                    if (cutout.sample(u, vv, lod) >>> 24 < 128) {
                        continue;
                    }
                }
                // Depth is written before shading. A depth-only target stops here.
                depth[at] = z;
                if (units != null) {
                    units[at] = unit;
                    SurfaceShader s = shader;
                    // Written straight into the per-pixel colour buffers; the
                    // hot path allocates nothing per fragment.
                    s.shade(quad, fan, back, b1, b2, lod);
                    red[at] = s.r;
                    green[at] = s.g;
                    blue[at] = s.b;
                    fog[at] = s.fog;
                }
            }
        }
    }

    /** Translucent layers: depth test only, every fragment reported. */
    private void rasterTranslucent(int quad, int fan, boolean back) {
        Triangle t = triangle;
        for (int y = t.minJ; y <= t.maxJ; y++) {
            if (!t.span(y)) {
                continue;
            }
            double py = y + 0.5;
            double zRow = t.depthC + t.depthY * py;
            double qRow = t.qC + t.qY * py;
            double p1Row = t.p1C + t.p1Y * py;
            double p2Row = t.p2C + t.p2Y * py;
            int row = (y - originY) * stride - originX;
            for (int x = t.spanStart; x < t.spanEnd; x++) {
                double px = x + 0.5;
                int pixel = row + x;
                // A surface that lies behind the opaque terrain is invisible.
                if ((float) (zRow + t.depthX * px) < depth[pixel]) {
                    continue;
                }
                double wPerspective = 1.0 / (qRow + t.qX * px);
                float b1 = (float) ((p1Row + t.p1X * px) * wPerspective);
                float b2 = (float) ((p2Row + t.p2X * px) * wPerspective);
                blender.blend(pixel, x, y, quad, fan, back, b1, b2,
                        lod(b1, b2, wPerspective, true));
            }
        }
    }

    /**
     * Level of detail: log2 of the texel rate along the footprint's major
     * axis, or with {@code anisotropic} along its minor axis, kept within
     * {@link #MAX_ANISOTROPY} of the major one.
     */
    private float lod(float b1, float b2, double wPerspective, boolean anisotropic) {
        // Derivatives follow from b = p / q: db/dx = (pX - b*qX) / q.
        Triangle t = triangle;
        // Screen-space derivatives of the barycentrics.
        double b1x = (t.p1X - b1 * t.qX) * wPerspective;
        double b1y = (t.p1Y - b1 * t.qY) * wPerspective;
        double b2x = (t.p2X - b2 * t.qX) * wPerspective;
        double b2y = (t.p2Y - b2 * t.qY) * wPerspective;
        // Scaling by the texture's size turns barycentric rates into texels per pixel.
        double dudx = (du1 * b1x + du2 * b2x) * texelsU;
        double dvdx = (dv1 * b1x + dv2 * b2x) * texelsV;
        double dudy = (du1 * b1y + du2 * b2y) * texelsU;
        double dvdy = (dv1 * b1y + dv2 * b2y) * texelsV;
        double x = dudx * dudx + dvdx * dvdx;
        double y = dudy * dudy + dvdy * dvdy;
        if (anisotropic) {
            // Squared singular values of the texel footprint.
            double mean = (x + y) / 2;
            double cross = dudx * dudy + dvdx * dvdy;
            double spread = Math.sqrt((x - y) * (x - y) / 4 + cross * cross);
            double major = mean + spread;
            // The minor axis is kept at least major / 256, so its length is at least a sixteenth
            // of the major's; major 256 and minor 0.01 become minor 1, level 0.
            double minor = Math.max(mean - spread, major / (MAX_ANISOTROPY * MAX_ANISOTROPY));
            // x and y are squared lengths, so half their log2 is log2 of the length; 16 gives
            // level 2.
            return log2((float) minor) * 0.5f;
        }
        return log2((float) Math.max(x, y)) * 0.5f;
    }

    /** Approximate float log2; -126 for zero, negative or NaN input. */
    static float log2(float value) {
        if (!(value > 0)) {
            // This far-negative level makes sample read the base image.
            return -126;
        }
        int bits = Float.floatToRawIntBits(value);
        float x = Float.intBitsToFloat((bits & 0x007fffff) | 0x3f800000) - 1; // [0, 1)
        // The positive input's exponent less its bias gives the integer part, and a quadratic in
        // the mantissa fraction gives the rest. It is exact at its ends, so 8 gives 3, while 3
        // gives about 1.61.
        return (bits >>> 23) - 127 + x * (1.4427f - 0.4427f * x);
    }
}
