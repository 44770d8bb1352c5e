/*
 * Turns the timelapse's text settings into a Sky value. A named preset supplies the time of day
 * and the base weather, and an optional day cycle replaces the time by interpolating along fixed
 * stops. Unknown names fall back to DAY, the SKY background and clear weather.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.api.Sky;

import java.util.Locale;

public enum SkyPreset {
    DAY(6000, 0),
    DAWN(23000, 0),
    SUNSET(12500, 0),
    NIGHT(18000, 0),
    OVERCAST(6000, 1);

    /** Ticks in one day. */
    public static final int DAY_LENGTH = 24_000;
    /** The stops of the day cycle, ending one day after it starts. */
    private static final int[] CYCLE = {DAY.dayTime, SUNSET.dayTime, NIGHT.dayTime, DAWN.dayTime, DAY.dayTime + DAY_LENGTH};

    public final int dayTime;
    final int weather;

    SkyPreset(int dayTime, int weather) {
        this.dayTime = dayTime;
        this.weather = weather;
    }

    public static SkyPreset of(String name) {
        // Matching ignores case; null or an unmatched name gives DAY.
        if (name != null) for (SkyPreset p : values()) if (p.name().equals(name.toUpperCase(Locale.ROOT))) return p;
        return DAY;
    }

    /** The time of day at a position in [0, 1] along the cycle, linear in the clock between its stops. */
    public static int cycle(double position) {
        double clamped = Math.max(0, Math.min(1, position));
        double at = clamped * (CYCLE.length - 1);
        // Capped so that position 1 stays on the last segment at its end instead of reading past
        // the array: 1 gives 23000 + 7000 = 30000.
        int step = Math.min((int) at, CYCLE.length - 2);
        double time = CYCLE[step] + (at - step) * (CYCLE[step + 1] - CYCLE[step]);
        // Wraps into one day. For example, 0.9 gives at = 3.6 and time = 23000 + 0.6 * 7000 =
        // 27200, which becomes 3200; 30000 becomes 6000.
        return Math.floorMod((int) Math.round(time), DAY_LENGTH);
    }

    public static int weather(String name) {
        if ("thunder".equals(name)) return Weather.THUNDER;
        return "rain".equals(name) ? Weather.RAIN : Weather.CLEAR;
    }

    /** The timelapse's background - preset, type, colour, clouds, weather and the optional day cycle,
     *  which only applies to the SKY background. */
    public static Sky sky(String type, String preset, int colour, boolean clouds, boolean skyCycle,
                          String weather, double position) {
        SkyPreset p = of(preset);
        Sky.Background bg = switch (type == null ? "sky" : type) {
            case "color" -> Sky.Background.COLOUR;
            case "transparent" -> Sky.Background.TRANSPARENT;
            default -> Sky.Background.SKY;
        };
        int time = skyCycle && bg == Sky.Background.SKY ? cycle(position) : p.dayTime;
        // The colour is masked to 24 bits, and the heavier of the preset's weather and the named
        // weather wins, so OVERCAST with "thunder" gives 2.
        return new Sky(time, bg, colour & 0xFF_FF_FF, clouds, Math.max(p.weather, weather(weather)));
    }
}
