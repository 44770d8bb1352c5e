/*
 * Shades textured pixels by combining a LightMap sample with ambient occlusion and a
 * normal-weighted face brightness, then converting the result to linear light. The constructor
 * fixes all state: the lightmap at the mapped brightness strength, the per-face shades from the
 * environment, the Celestial light direction, and whether shadows apply. shade and light only read
 * this state.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.raster.Srgb;

/**
 * The Minecraft lighting model: the 16×16 lightmap ({@link LightMap}), the per-face brightness
 * ({@link #faceShade}) and the sun with cast shadows. Implements the neutral {@link Lighting}
 * contract.
 * <p>Shading is a pure function per pixel (no self-occlusion, no smoothing), so every pixel can
 * be shaded as it is drawn.
 */
public final class MinecraftLighting implements Lighting {

    private final LightMap map;
    private final float[] shading;        // baked global brightness per cube face (ordinal order)
    /**
     * The light direction from Celestial, held privately and handed out only as clones.
     */
    private final float[] direction;
    private final boolean shadows;

    public MinecraftLighting(Environment environment, double brightness) {
        this.map = new LightMap(environment, brightnessOption(brightness));
        this.shading = environment.shading();
        Celestial celestial = new Celestial(environment);
        this.direction = celestial.lightDirection();
        // Shadows require the overworld skybox, zero rain, and a light direction whose Y component
        // exceeds 0.05.
        this.shadows = environment.skybox() == Environment.Skybox.OVERWORLD
                && environment.rain() == 0 && direction[1] > Celestial.SHADOW_ELEVATION;
    }

    /** maps the brightness option onto the lightmap's brighten strength, clamped to [0,1]. */
    static float brightnessOption(double brightness) {
        // Example: 0.2 maps to 0, 1.0 maps to 0.5, and 1.8 or above maps to 1.
        return (float) Math.max(0, Math.min(1, (brightness - 0.2) / 1.6));
    }

    /**
     * Shades one pixel in place: {@code texel × tint × AO × face_shade × lightmap}, with the
     * lightmap already mixed by the shadow, all in sRGB, converted once to linear at the end.
     */
    @Override
    public void shade(int texel, int tintRgb, float ao, float sky, float block,
                      float normalX, float normalY, float normalZ,
                      boolean faceShade, int emission, float shadow, float[] out) {
        // Emission acts as a floor on block light. When shadows are off, the coefficient is forced
        // to 1 so only the lit table is read. out receives the lightmap colour first, and each
        // channel is then overwritten in place.
        map.sample(sky, Math.max(block, emission), shadows ? shadow : 1f, out);
        float aoFactor = ao * (faceShade ? faceShade(normalX, normalY, normalZ) : 1f);
        // Each channel byte is taken from the packed 0xRRGGBB texel and tint, scaled to [0,1],
        // multiplied in sRGB, and linearised once.
        out[0] = Srgb.toLinear(((texel >> 16) & 255) / 255f * ((tintRgb >> 16) & 255) / 255f * aoFactor * out[0]);
        out[1] = Srgb.toLinear(((texel >> 8) & 255) / 255f * ((tintRgb >> 8) & 255) / 255f * aoFactor * out[1]);
        out[2] = Srgb.toLinear((texel & 255) / 255f * (tintRgb & 255) / 255f * aoFactor * out[2]);
    }

    /** Interpolated, unshadowed lightmap colour, with the emission as a block-light floor;
     * no face shade or AO. */
    public float[] light(float sky, float block, int emission) {
        float[] mapped = new float[3];
        map.sample(sky, Math.max(block, emission), 1f, mapped);
        return mapped;
    }

    /**
     * Face brightness as a blend of the six face shades, weighted by the squared components of
     * the normal (the face on each axis chosen by the component's sign).
     */
    float faceShade(float normalX, float normalY, float normalZ) {
        float wx = normalX * normalX, wy = normalY * normalY, wz = normalZ * normalZ;
        float weightSum = wx + wy + wz;
        if (weightSum <= 0) {
            return 1f;                    // degenerate normal: full brightness, never NaN
        }
        // Example: the normal (1, 1, 0) gives equal weight to EAST and UP and none to the Z face,
        // so the result is their average; a zero component picks the negative face but contributes
        // nothing.
        Face faceX = normalX > 0 ? Face.EAST : Face.WEST;
        Face faceY = normalY > 0 ? Face.UP : Face.DOWN;
        Face faceZ = normalZ > 0 ? Face.SOUTH : Face.NORTH;
        return (wx * shading[faceX.ordinal()]
                + wy * shading[faceY.ordinal()]
                + wz * shading[faceZ.ordinal()]) / weightSum;
    }

    /** A copy of the {@link Celestial} light direction. */
    @Override
    public float[] lightDirection() {
        return direction.clone();
    }

    /** whether the sun casts shadows: overworld, no rain, sun above the horizon. */
    @Override
    public boolean castsShadows() {
        return this.shadows;
    }
}
