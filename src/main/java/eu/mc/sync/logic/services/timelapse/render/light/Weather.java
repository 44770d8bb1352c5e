/*
 * Rewrites a map of sky attribute values in place for rain or thunder, with one shared routine fed
 * per-weather constants. Sky and cloud colours are pulled towards a scaled grey, fog and sunrise
 * colours are multiplied by a horizon tint, sky light colour and factor move towards night values,
 * and stars are switched off. Every touched attribute must already be in the map; each entry is
 * replaced by a new array.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import java.util.EnumMap;
import java.util.Map;

/**
 * How rain and thunder change the sky's attribute values.
 */
final class Weather {
    private Weather() {
    }

    static final int CLEAR = 0;
    static final int RAIN = 1;
    static final int THUNDER = 2;

    // The sky light colour the weather moves towards by its night share.
    private static final float[] NIGHT_SKY_LIGHT = Colours.unpack(0xFF7A7AFF, false);

    /**
     * Turns the attribute values into the weather's: rain greys the sky and
     * clouds and darkens the fog and sunrise colours; thunder goes further.
     * Clear weather leaves them as they are.
     */
    static void apply(int weather, EnumMap<Attribute, float[]> values) {
        // Any weather code other than these two leaves the map untouched.
        if (weather == RAIN) {
            apply(values, 0.60f, 0.75f, new float[]{0.5f, 0.5f, 0.6f}, 0.24f, 0.5f, 5.0f / 16.0f);
        } else if (weather == THUNDER) {
            apply(values, 0.24f, 0.94f, new float[]{0.25f, 0.25f, 0.3f}, 0.095f, 0.94f, 33.75f / 64.0f);
        }
    }

    private static void apply(
            Map<Attribute, float[]> values,
            float skyGrey, float skyGreyFactor,
            float[] horizon,
            float cloudGrey, float cloudGreyFactor,
            float nightSkyLight
    ) {
        values.put(Attribute.SKY_COLOR, blendToGrey(values.get(Attribute.SKY_COLOR), skyGrey, skyGreyFactor));
        values.put(Attribute.FOG_COLOR, Modifier.MULTIPLY.apply(values.get(Attribute.FOG_COLOR), horizon));
        values.put(Attribute.CLOUD_COLOR, blendToGrey(values.get(Attribute.CLOUD_COLOR), cloudGrey, cloudGreyFactor));

        // The sky light's colour and factor move towards the night's by the share.
        values.put(Attribute.SKY_LIGHT_COLOR, lerp(nightSkyLight, values.get(Attribute.SKY_LIGHT_COLOR), NIGHT_SKY_LIGHT));
        // Example: rain's share of 5/16 moves a factor of 1.0 to 1 + 0.3125 × (0.24 - 1) = 0.7625.
        values.put(Attribute.SKY_LIGHT_FACTOR, lerp(nightSkyLight, values.get(Attribute.SKY_LIGHT_FACTOR), new float[]{0.24f}));

        // No stars show through the weather.
        values.put(Attribute.STAR_BRIGHTNESS, new float[]{0.0f});

        values.put(Attribute.SUNRISE_SUNSET_COLOR, Modifier.MULTIPLY.apply(values.get(Attribute.SUNRISE_SUNSET_COLOR), horizon));
    }

    /**
     * Blends a colour towards its own luminance, scaled by {@code grey} and
     * capped at one, by {@code strength}.
     */
    static float[] blendToGrey(float[] colour, float grey, float strength) {
        // Example: white with grey 0.6 gives a luminance of 0.6. With strength 0.75 each channel
        // becomes 1 + 0.75 × (0.6 - 1) = 0.7.
        float lum = Math.min(1.0f, (colour[0] * 0.30f + colour[1] * 0.59f + colour[2] * 0.11f) * grey);

        // Cloning keeps any component past the third unchanged, since only the first three are
        // blended.
        float[] result = colour.clone();

        for (int i = 0; i < 3; i++) {
            result[i] = colour[i] + strength * (lum - colour[i]);
        }

        return result;
    }

    private static float[] lerp(float step, float[] a, float[] b) {
        float[] result = a.clone();

        // Only the shorter array's length is blended, and any remaining components keep a's
        // values.
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            result[i] = a[i] + step * (b[i] - a[i]);
        }

        return result;
    }
}
