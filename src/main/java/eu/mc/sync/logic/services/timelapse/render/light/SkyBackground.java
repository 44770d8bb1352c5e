/*
 * Works out the background colour seen along a view direction for the timelapse renderer. The
 * constructor reads everything it needs once from the environment, sky settings, assets and
 * camera, so paint and colour afterwards only look things up per direction. Both go through srgb,
 * which normalises the direction and lays down the fog base. For the overworld it then adds the
 * sky gradient, sunrise fan, celestial bodies and clouds, or for the end it blends the end sky,
 * and it finally clamps each channel to [0, 1]. zenith and horizon are paint sampled straight up
 * and along +z.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.Sky;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.raster.Srgb;

/**
 * The picture the world is painted against: a flat colour, nothing at all, or the sky with its fog,
 * sunrise band, celestial bodies, end sky and clouds. {@link #colour} hands out linear RGB with alpha,
 * while {@link #paint} hands out a packed sRGB integer.
 */
public final class SkyBackground {
    static final int RENDER_DISTANCE = 12;
    private static final float DISC_HEIGHT = 16.0f;
    /**
     * min(12 * 16, 512) = 192, the distance the sky gradient divides by in overworld.
     */
    private static final float SKY_FOG_END = Math.min(RENDER_DISTANCE * 16, 512);
    /**
     * Computed once when the class loads; it works out to about 0.146 (see fogSkyShare).
     */
    private static final float FOG_SKY_SHARE = fogSkyShare();
    private final Sky.Background type;
    private final float[] flat;
    private final float[] flatLinear;
    private final Environment.Skybox skybox;
    private final float[] skyColour;
    private final float[] fogBase;
    private final float[] fogSky;
    private final float[] sunrise;          // SUNRISE_SUNSET_COLOR, rgb plus alpha: lifts the fog on the sun's side
    private final float sunX;               // +1 or -1: the side of the sky the sun is on …
    private final SunriseFan fan;           // … and the band over the horizon there, null when the alpha is nil
    private final CelestialBodies bodies;
    private final EndSky endSky;
    private final Clouds clouds;

    /** Clouds are only set up when enabled and the camera sits below them. */
    public SkyBackground(Environment environment, Sky sky, Assets assets, Camera camera, long tick) {
        type = sky.background();
        flat = Colours.unpack(sky.colour(), false);
        // Precomputed so colour can return the flat background in linear light without converting
        // on every call.
        flatLinear = new float[]{Srgb.toLinear(flat[0]), Srgb.toLinear(flat[1]), Srgb.toLinear(flat[2])};
        skybox = environment.skybox();
        skyColour = environment.get(Attribute.SKY_COLOR);
        sunrise = environment.get(Attribute.SUNRISE_SUNSET_COLOR);
        Celestial c = new Celestial(environment);
        // The sun's side as a sign on x; it must agree with the side SunriseFan turns its apex to,
        // which is -x for a positive sine as well.
        sunX = Math.sin(c.sunAngle) > 0 ? -1 : 1;
        fogBase = environment.get(Attribute.FOG_COLOR);
        // A copy of SKY_COLOR, or a darkened version of it, used only as the target of the fog's
        // sky share; the overworld gradient still blends towards the undarkened skyColour.
        fogSky = weatherDarkened(skyColour, sky.weather());
        // Below an alpha of 0.001 no fan is built, so overworld skips the band entirely.
        fan = sunrise[3] > 0.001f ? new SunriseFan(c.sunAngle, sunrise[3]) : null;
        int phase = (int) environment.value(Attribute.MOON_PHASE);
        bodies = new CelestialBodies(environment, c,
                texture(assets, "environment/celestial/sun"),
                texture(assets, "environment/celestial/moon/" + Attribute.MOON_PHASES[phase]));
        Texture endTexture = texture(assets, "environment/end_sky");
        endSky = endTexture == null ? null : new EndSky(endTexture);
        // Orthographic cameras place the clouds, and the below-the-clouds test, by the target
        // point rather than the eye.
        double x = camera.orthographic() ? camera.targetX() : camera.eyeX();
        double y = camera.orthographic() ? camera.targetY() : camera.eyeY();
        double z = camera.orthographic() ? camera.targetZ() : camera.eyeZ();
        float cloudHeight = environment.value(Attribute.CLOUD_HEIGHT);
        // Clouds need both the sky setting and a camera strictly below CLOUD_HEIGHT; otherwise, or
        // with no texture, clouds stays null.
        Texture cloudTexture = sky.clouds() && y < cloudHeight ? texture(assets, "environment/clouds") : null;
        clouds = cloudTexture == null ? null : new Clouds(cloudTexture, x, y, z, tick, cloudHeight,
                environment.get(Attribute.CLOUD_COLOR));
    }

    /** Optional in the asset set: null when the texture is missing. */
    private static Texture texture(Assets assets, String id) {
        // orElseGet(() -> null) turns an empty Optional into null, which the constructor checks
        // before building the end sky and the clouds.
        return assets.texture(id).orElseGet(() -> null);
    }

    private static float[] weatherDarkened(float[] skyColour, int weather) {
        // Clear weather returns a copy, so the result never shares an array with skyColour.
        if (weather == Weather.CLEAR) return skyColour.clone();
        // Weather 1 scales red, green and blue by 0.5, 0.5 and 0.6; weather 2 halves them again,
        // to 0.25, 0.25 and 0.3.
        float damp = weather == Weather.THUNDER ? 0.5f : 1.0f;
        return new float[]{skyColour[0] * 0.5f * damp,
                skyColour[1] * 0.5f * damp, skyColour[2] * 0.6f * damp};
    }

    /** How far the fog colour is taken towards the (weather-darkened) sky colour. */
    static float fogSkyShare() {
        // band is always 12, so plateau = 0.25 + 12 / 32 * 0.75 = 0.53125 and the share is 1 -
        // 0.53125^0.25, roughly 0.146.
        float band = Math.min(32.0f, RENDER_DISTANCE);
        float plateau = 0.25f + Math.max(0.0f, Math.min(1.0f, band / 32.0f))
                * 0.75f;
        return 1.0f - (float) Math.pow(plateau, 0.25);
    }

    /** sRGB for {@link #paint}; linear floats for {@link #colour}. */
    public int paint(float dx, float dy, float dz) {
        // A transparent background packs to 0.
        if (type == Sky.Background.TRANSPARENT) return 0;
        float[] rgb = new float[3];
        srgb(dx, dy, dz, rgb);
        return Colours.pack(rgb[0], rgb[1], rgb[2]);
    }

    public void colour(float dx, float dy, float dz, float[] out) {
        if (type == Sky.Background.TRANSPARENT) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
            return;
        }
        // The flat colour skips all direction work. Every other non-transparent type goes through
        // srgb and is converted back to linear, and alpha is always 1.
        if (type == Sky.Background.COLOUR) {
            System.arraycopy(flatLinear, 0, out, 0, 3);
        } else {
            srgb(dx, dy, dz, out);
            out[0] = Srgb.toLinear(out[0]);
            out[1] = Srgb.toLinear(out[1]);
            out[2] = Srgb.toLinear(out[2]);
        }
        out[3] = 1;
    }

    private void srgb(float dx, float dy, float dz, float[] rgb) {
        if (type == Sky.Background.COLOUR) {
            System.arraycopy(flat, 0, rgb, 0, 3);
            return;
        }
        // The direction need not be unit length on entry; normalising keeps the dy thresholds and
        // the fan, star and cloud lookups consistent.
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= dl;
        dy /= dl;
        dz /= dl;
        fog(dx, rgb);
        // Other skyboxes, and the end without its texture, keep just the fog colour.
        if (skybox == Environment.Skybox.OVERWORLD) {
            overworld(dx, dy, dz, rgb);
        } else if (skybox == Environment.Skybox.END && endSky != null) {
            endSky.blend(dx, dy, dz, rgb);
        }
        // The clamp comes after all blending, so additions from the bodies or clouds cannot push a
        // channel past 1 or below 0.
        for (int c = 0; c < 3; c++) rgb[c] = Math.max(0.0f, Math.min(1.0f, rgb[c]));
    }

    /** The two ends of the gradient. */
    public int zenith() {
        return paint(0.0f, 1.0f, 0.0f);
    }

    public int horizon() {
        return paint(0.0f, 0.0f, 1.0f);
    }

    /**
     * The base under every direction: FOG_COLOR, tinted towards the sunrise colour on the sun's side in
     * the overworld, then taken the fog-sky share of the way towards the sky colour.
     */
    private void fog(float dx, float[] rgb) {
        System.arraycopy(fogBase, 0, rgb, 0, 3);
        // Positive only on the sun's half of the sky. For example, dx = -1 with sunX = -1 tints by
        // the full sunrise alpha, while dx = 0 does not tint at all.
        float toward = dx * sunX;
        if (skybox == Environment.Skybox.OVERWORLD && toward > 0 && sunrise[3] > 0) mix(rgb, sunrise, toward * sunrise[3]);
        // Applied after the sunrise tint, so the sky share dims the sunrise tint as well.
        mix(rgb, fogSky, FOG_SKY_SHARE);
    }

    /**
     * The overworld sky over the fog: the sky colour above the horizon, the sunrise fan, and above the
     * horizon only the celestial bodies and the clouds.
     */
    private void overworld(float dx, float dy, float dz, float[] rgb) {
        // the higher the direction, the less fog is left over the sky colour
        if (dy > 0) {
            // The fraction of fog left over the sky colour: at dy = 1 it is 16 / 192 ≈ 0.083, and
            // at dy = 0.5 it is 1/6. At or below dy ≈ 0.083 it is 1, and the colour stays the fog.
            float fogged = Math.min(1.0f, DISC_HEIGHT / dy / SKY_FOG_END);
            for (int c = 0; c < 3; c++) rgb[c] = skyColour[c]
                    + fogged * (rgb[c] - skyColour[c]);
        }
        // The fan runs before the horizon check, so its band also colours directions at or below
        // the horizon.
        if (fan != null) mix(rgb, sunrise, fan.coverage(dx, dy, dz) * sunrise[3]);
        // Bodies and clouds are added only above the horizon.
        if (dy <= 0) return;
        bodies.add(dx, dy, dz, rgb);
        if (clouds != null) clouds.blend(dx, dy, dz, rgb);
    }

    private static void mix(float[] rgb, float[] targetVector, float factor) {
        // Linear interpolation towards the target: a factor of 0 leaves rgb as it is, and 1
        // replaces it.
        for (int c = 0; c < 3; c++) rgb[c] += factor * (targetVector[c] - rgb[c]);
    }
}
