/*
 * Bakes two 16×16 colour grids indexed by sky and block light level, one with full skylight and
 * one with skylight scaled by SHADOW_SKY, and samples them bilinearly. Each entry sums ambient
 * light, sunset-warmed sky light and tinted block light shaped by curve, clamps the sum to [0,1]
 * and then brightens it. sample blends the two grids by the shadow coefficient. Both grids are
 * built once in the constructor and only read afterwards.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

/**
 * The vanilla-style lightmap: the 16×16 sky/block colour grid for the current environment,
 * sampled bilinearly between neighbouring levels; the brightness curve stays baked into the table.
 * <p>The table is built twice, once with full skylight and once with the in-shadow skylight
 * share ({@link #SHADOW_SKY}): a sample then interpolates between the unshadowed and the
 * in-shadow table by the shadow coefficient.
 */
final class LightMap {

    /** skylight share used for the in-shadow table. */
    static final float SHADOW_SKY = 0.35f;

    private final float[] lit;
    private final float[] shadowed;

    /**
     * Both tables share ambient light, block light and brightness; only the sky term differs.
     */
    LightMap(Environment environment, float brightness) {
        this.lit = table(environment, 1f, brightness);
        this.shadowed = table(environment, SHADOW_SKY, brightness);
    }

    /** scale applied to the block-light brightness curve. */
    static final float BLOCK_FACTOR = 1.4f;

    /** how much of the sunset colour, weighted by its alpha, warms the sky light colour. */
    static final float SUNSET_WARMTH = 0.6f;

    private static float[] table(Environment environment, float shadowSkyFactor, float brightness) {
        // Entries are RGB triples at index (skyLevel·16 + blockLevel)·3, so one sky row spans 48
        // floats.
        float[] map = new float[16 * 16 * 3];
        float[] ambient = environment.get(Attribute.AMBIENT_LIGHT_COLOR);
        float[] sky = warmed(environment.get(Attribute.SKY_LIGHT_COLOR),
                environment.get(Attribute.SUNRISE_SUNSET_COLOR));
        float[] blocklight = environment.get(Attribute.BLOCK_LIGHT_TINT);

        // Example: with a sky light factor of 1, the shadowed table's sky term peaks at 0.35
        // instead of 1.
        float skyScale = environment.value(Attribute.SKY_LIGHT_FACTOR) * shadowSkyFactor;
        float[] rgb = new float[3];
        for (int skyLevel = 0; skyLevel < 16; skyLevel++) {
            for (int blockLevel = 0; blockLevel < 16; blockLevel++) {
                float blockT = blockLevel / 15f;
                float skyBrightness = curve(skyLevel / 15f) * skyScale;
                float blockBrightness = curve(blockT) * BLOCK_FACTOR;
                // cold is 0.9 at block levels 0 and 15 and falls to zero at blockT 0.5, pulling
                // the block tint towards white at both ends of the range.
                float cold = 0.9f * (2 * blockT - 1) * (2 * blockT - 1);
                for (int c = 0; c < 3; c++) {
                    float block = blocklight[c] + cold * (1 - blocklight[c]);
                    // Clamping happens before brighten, so brighten always sees channels in [0,1].
                    rgb[c] = clamp(ambient[c] + sky[c] * skyBrightness + block * blockBrightness);
                }
                brighten(rgb, brightness);
                System.arraycopy(rgb, 0, map, (skyLevel * 16 + blockLevel) * 3, 3);
            }
        }
        return map;
    }

    /** The sky colour warmed by the sunset colour's chroma (its channels over its luminance),
     * weighted by {@link #SUNSET_WARMTH} times the sunset alpha; unchanged when either is zero. */
    static float[] warmed(float[] sky, float[] sunset) {
        // Example: a sunset of (1, 0.5, 0) at alpha 1 has luminance 0.595 and share 0.6, which
        // scales sky red by about 1.41 and sky blue by 0.4.
        float luminance = 0.3f * sunset[0] + 0.59f * sunset[1] + 0.11f * sunset[2];
        float share = SUNSET_WARMTH * sunset[3];
        if (luminance <= 0 || share <= 0) {
            return sky;
        }
        float[] warm = new float[3];
        for (int c = 0; c < 3; c++) {
            warm[c] = sky[c] * (1f + share * (sunset[c] / luminance - 1f));
        }
        return warm;
    }

    /** Brightness curve: f/(4-3f) on the [0,1] level. */
    static float curve(float t) {
        // curve(1) = 1 but curve(0.5) = 0.2, so mid levels stay dim relative to full light.
        return t / (4f - 3f * t);
    }

    /**
     * Brightens the finished grade by a brightness factor: the colour is mixed towards a version
     * scaled so that its peak becomes {@code 1 - (1-peak)^4}, keeping the hue.
     */
    private static void brighten(float[] rgb, float factor) {
        float peak = Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        if (peak <= 0) {
            return;                                 // true black has nowhere to go
        }
        float inverse = 1 - peak;
        // Example: peak 0.5 gives curved 0.9375 and scale 1.875, so factor 1 multiplies every
        // channel by 1.875 and factor 0 changes nothing; a peak of 1 keeps scale 1.
        float curved = 1 - inverse * inverse * inverse * inverse;
        float scale = curved / peak;
        for (int c = 0; c < 3; c++) {
            rgb[c] += factor * (rgb[c] * scale - rgb[c]);   // mix towards the peak-boosted colour
        }
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Bilinear sample at ({@code skyLevel}, {@code blockLevel}), mixed between the two tables by {@code shadow}. */
    void sample(float skyLevel, float blockLevel, float shadow, float[] out) {
        float sky = Math.max(0, Math.min(15, skyLevel));
        float block = Math.max(0, Math.min(15, blockLevel));
        // Capping the base cell at 14 keeps the +1 neighbours inside the grid; level 15 then reads
        // cell 14 with full weight on the upper neighbour.
        int sky0 = Math.min((int) sky, 14);
        int block0 = Math.min((int) block, 14);
        float skyT = sky - sky0, blockT = block - block0;
        // i01 is one block level on (3 floats) and i10 is one sky level on (48 floats).
        int i00 = (sky0 * 16 + block0) * 3, i01 = i00 + 3, i10 = i00 + 48, i11 = i10 + 3;
        for (int c = 0; c < 3; c++) {
            float open = bilinear(lit, i00 + c, i01 + c, i10 + c, i11 + c, skyT, blockT);
            // A shadow of 0 yields the shadowed table, and values in between mix linearly.
            out[c] = shadow >= 1 ? open                      // unshadowed: the lit table, no second read
                    : open + (1 - shadow)
                    * (bilinear(shadowed, i00 + c, i01 + c, i10 + c, i11 + c, skyT, blockT) - open);
        }
    }

    private static float bilinear(float[] map, int i00, int i01, int i10, int i11,
                                  float skyT, float blockT) {
        // Interpolates along the block level on both sky rows first, then along the sky level.
        float low = map[i00] + blockT * (map[i01] - map[i00]);
        float high = map[i10] + blockT * (map[i11] - map[i10]);
        return low + skyT * (high - low);
    }
}
