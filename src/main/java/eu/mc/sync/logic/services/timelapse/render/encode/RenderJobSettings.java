/*
 * Turns a JSON render request into fully populated, range-limited settings. parse() reads the
 * top-level fields and hands each nested object to a per-section builder that applies the limit
 * constants; text choices are matched against lower-cased enum names or fixed words, and anything
 * unmatched takes a fallback. DEFAULT is built by parsing null, so it carries exactly the defaults
 * an empty request gets. Consumers read the record directly, and frameView() derives the yaw and
 * sky at a sequence position from the camera orbit and the sky-cycle setting.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The settings of one render job, parsed defensively from the wire format.
 *
 * <p>Anything missing or malformed falls back to a default instead of failing, and every value is clamped to
 * the limits below.
 */
public record RenderJobSettings(
    Camera camera,
    Size size,
    Background background,
    int frameMillis,
    int holdLastMillis,
    boolean dateLabel,
    int maxFrames,
    Range range,
    OutputFormat format,
    Quality quality,
    Look look,
    Pacing pacing,
    Scene scene
) {

    /**
     * Limit pairs applied by the section builders below; size() scales into the width and height
     * ranges instead of clamping each side on its own.
     */
    public static final int MIN_WIDTH = 160, MAX_WIDTH = 3840;
    public static final int MIN_HEIGHT = 90, MAX_HEIGHT = 2160;
    public static final int MIN_FRAME_MILLIS = 50, MAX_FRAME_MILLIS = 10_000;
    public static final int MAX_HOLD_MILLIS = 30_000;
    public static final int MIN_FRAMES = 2, MAX_FRAMES = 300;
    public static final int MAX_CROSSFADE_MILLIS = 1000;
    public static final double MIN_ZOOM = 0.1d, MAX_ZOOM = 10d;
    public static final int MIN_FOV = 30, MAX_FOV = 110;
    public static final int MAX_ORBIT = 720;
    public static final double MIN_LIGHT = 0.2d, MAX_LIGHT = 2d;
    public static final int MIN_Y = -2032, MAX_Y = 2031;
    public static final int MAX_RADIUS = 64, MAX_FAR_RADIUS = 256;

    /** The skies a {@code skyCycle} sweeps through, in order across the sequence. */
    public static final List<String> SKY_CYCLE = List.of("day", "sunset", "night", "dawn", "day");
    /** The accepted skies; anything else falls back to {@code "day"}. */
    public static final Set<String> SKIES = Set.of("day", "dawn", "sunset", "night", "overcast");

    /**
     * Must stay declared above DEFAULT, with SKIES and SKY_CYCLE: parse(null) runs during class
     * initialization in textual order and would find them still null. matches() needs the whole
     * string to be '#' plus six hex digits, so short or alpha forms fall back.
     */
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

    /** The settings parsed from nothing, all defaults. */
    public static final RenderJobSettings DEFAULT = parse(null);

    /**
     * The camera rig.
     *
     * @param yaw      yaw in degrees
     * @param pitch    pitch in degrees
     * @param zoom     explicit distance multiplier; {@code null} means 1
     * @param target   explicit world-space look-at point, or {@code null}
     * @param orbit    degrees the camera swings over the whole sequence
     */
    public record Camera(
        int yaw,
        int pitch,
        Double zoom,
        Target target,
        boolean perspective,
        int fov,
        int orbit
    ) {

        /**
         * An absent zoom acts as a multiplier of 1.
         */
        public double zoomMultiplier() {
            return this.zoom == null ? 1 : this.zoom;
        }
    }

    /**
     * A world-space look-at point for the camera. Only finite coordinates are accepted.
     */
    public record Target(double x, double y, double z) {
    }

    public record Size(int width, int height) {
    }

    /**
     * @param sky        sky preset used when {@link #type} is {@link BackgroundType#SKY}
     * @param skyCycle   run the snapshots through the sky cycle instead of one static sky
     */
    public record Background(
        BackgroundType type,
        String sky,
        int color,
        boolean clouds,
        boolean skyCycle
    ) {

        public boolean transparent() {
            return this.type == BackgroundType.TRANSPARENT;
        }
    }

    /**
     * What fills the picture behind the scene; the wire words are the lower-cased names.
     */
    public enum BackgroundType {
        SKY,
        COLOR,
        TRANSPARENT
    }

    /**
     * Inclusive bounds; {@code null} leaves a side open.
     */
    public record Range(Long from, Long to) {

        /**
         * Inclusive on both sides; Range(null, null) contains every t, and a from later than to
         * contains none.
         */
        public boolean contains(long t) {
            return (this.from == null || t >= this.from) && (this.to == null || t <= this.to);
        }
    }

    /**
     * The supersampling factor of each quality level.
     */
    public enum Quality {

        /**
         * The factor of supersampling each quality level uses.
         */
        STANDARD(1),
        HIGH(2),
        ULTRA(4);

        private final int supersample;

        Quality(int supersample) {
            this.supersample = supersample;
        }

        public int supersample() {
            return this.supersample;
        }
    }

    /**
     * The weather shown in every frame.
     */
    public enum Weather {
        CLEAR,
        RAIN,
        THUNDER
    }

    /**
     * The presentation look of the scene.
     *
     * @param cutAboveY cross-section: blocks above this level are not drawn; {@code null} shows the full scene
     * @param light     the lighting settings
     * @param weather   the weather shown in every frame
     */
    public record Look(
        Integer cutAboveY,
        Light light,
        Weather weather
    ) {
    }

    /**
     * @param intensity        light strength multiplier (1 = the default)
     * @param shadows          whether shadows are drawn
     * @param ambientOcclusion whether ambient occlusion is applied
     */
    public record Light(
        double intensity,
        boolean shadows,
        boolean ambientOcclusion
    ) {
    }

    /**
     * How the frame sequence is paced.
     *
     * @param activity       whether the density follows the snapshots' activity instead of staying even
     * @param easing         how the pacing evolves over the whole sequence
     * @param crossfadeMillis dissolve between consecutive frames; 0 disables it
     * @param pingpong       play the sequence forward and then backward
     * @param markers        whether markers are shown
     */
    public record Pacing(
        boolean skipUnchanged,
        boolean activity,
        PacingPlan.Easing easing,
        int crossfadeMillis,
        boolean pingpong,
        boolean markers
    ) {
    }

    /**
     * What renders around the chunks.
     *
     * @param surroundings render the surroundings instead of the area alone
     * @param radius       chunk radius, 0..{@link #MAX_RADIUS}
     * @param farRadius    far radius; clamped up to at least {@code radius}
     * @param entities     whether entities are shown
     * @param players      whether players are shown
     * @param blockEntities whether block entities are shown
     */
    public record Scene(
        boolean surroundings,
        int radius,
        int farRadius,
        boolean entities,
        boolean players,
        boolean blockEntities
    ) {
    }

    /**
     * The camera yaw and sky at a sequence position. The orbit sweeps linearly with the position.
     */
    public record FrameView(int yaw, String sky) {
    }

    public FrameView frameView(double position) {
        // Position is expected in 0..1. Example: yaw 45, orbit 360, position 0.5 gives 225; the
        // yaw is not wrapped, so it can exceed 360.
        var yaw = this.camera.yaw() + (int) Math.round(this.camera.orbit() * position);
        // The cycle applies only to a SKY background with skyCycle set. floor(position × 5) picks
        // the entry, capped at the last one so position 1 stays in range; position 0.5 gives index
        // 2, "night".
        var sky = this.background.type() == BackgroundType.SKY && this.background.skyCycle()
            ? SKY_CYCLE.get(Math.min(SKY_CYCLE.size() - 1, (int) (position * SKY_CYCLE.size())))
            : this.background.sky();
        return new FrameView(yaw, sky);
    }

    public boolean transparent() {
        return this.background.transparent();
    }

    /**
     * Parses {@code element} into settings; anything but a JSON object yields the defaults.
     */
    public static RenderJobSettings parse(JsonElement element) {
        // Arrays, primitives, JSON null and Java null all become an empty object, so every field
        // takes its default.
        var json = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        return new RenderJobSettings(
            camera(Lenient.object(json, "camera")),
            size(Lenient.object(json, "size")),
            background(Lenient.object(json, "background")),
            Lenient.clamped(json, "frameMillis", 400, MIN_FRAME_MILLIS, MAX_FRAME_MILLIS),
            Lenient.clamped(json, "holdLastMillis", 2000, 0, MAX_HOLD_MILLIS),
            Lenient.flag(json, "dateLabel", true),
            Lenient.clamped(json, "maxFrames", 120, MIN_FRAMES, MAX_FRAMES),
            range(Lenient.object(json, "range")),
            OutputFormat.parse(Lenient.text(json, "format", "")).orElse(OutputFormat.GIF),
            word(Quality.class, Lenient.text(json, "quality", ""), Quality.HIGH),
            look(Lenient.object(json, "look")),
            pacing(Lenient.object(json, "pacing")),
            scene(Lenient.object(json, "scene"))
        );
    }

    private static Camera camera(JsonObject json) {
        // A NaN from Lenient.number is treated as no zoom, which leaves the field null and the
        // multiplier at 1; any other value is clamped to the zoom range.
        var zoom = Lenient.number(json, "zoom");
        return new Camera(
            Lenient.clamped(json, "yaw", 45, -360, 360),
            Lenient.clamped(json, "pitch", 35, -89, 89),
            Double.isNaN(zoom) ? null : Math.clamp(zoom, MIN_ZOOM, MAX_ZOOM),
            target(json.get("target")),
            "perspective".equals(Lenient.text(json, "projection", "ortho")),
            Lenient.clamped(json, "fov", 70, MIN_FOV, MAX_FOV),
            Lenient.clamped(json, "orbit", 0, -MAX_ORBIT, MAX_ORBIT)
        );
    }

    /** Returns a target only for a literal JSON triple of finite numbers, otherwise it is no target. */
    private static Target target(JsonElement json) {
        // All or nothing: exactly three elements, each a JSON number that is finite as a double,
        // so a literal too large for a double is rejected too. Any failure yields no target rather
        // than a partial one.
        if (json == null || !json.isJsonArray() || json.getAsJsonArray().size() != 3) {
            return null;
        }
        var array = json.getAsJsonArray();
        var values = new double[3];
        for (var i = 0; i < 3; i++) {
            var value = array.get(i);
            if (
                !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !Double.isFinite(value.getAsDouble())
            ) {
                return null;
            }
            values[i] = value.getAsDouble();
        }
        return new Target(values[0], values[1], values[2]);
    }

    /**
     * The requested size, kept as is when within the frame limits, otherwise scaled proportionally into them
     * and rounded to even sides.
     */
    private static Size size(JsonObject json) {
        // Read as doubles and kept at least 1, so the ratios below never divide by zero.
        var width = Lenient.clamped(json, "width", 1024.0, 1.0, Integer.MAX_VALUE);
        var height = Lenient.clamped(json, "height", 576.0, 1.0, Integer.MAX_VALUE);
        // down drops below 1 when either side is too large and up rises above 1 when either side
        // is too small; downscaling wins. Examples: 7680×4320 scales by 0.5 to 3840×2160, and
        // 100×50 scales by 1.8 to 180×90.
        var down = Math.min(1d, Math.min(MAX_WIDTH / width, MAX_HEIGHT / height));
        var up = Math.max(1d, Math.max(MIN_WIDTH / width, MIN_HEIGHT / height));
        var factor = down < 1 ? down : up;
        if (factor == 1) {
            // Sizes already within limits are only rounded, so odd sides are kept here.
            return new Size((int) Math.round(width), (int) Math.round(height));
        }
        // Each side is clamped after scaling, so extreme aspect ratios are not kept: 10000×10
        // scales by 0.384 to 3840×3.84, and the height ends at 90.
        return new Size(even(width * factor, MIN_WIDTH, MAX_WIDTH), even(height * factor, MIN_HEIGHT, MAX_HEIGHT));
    }

    private static int even(double length, int min, int max) {
        // Rounds to the nearest even number before clamping; 3.84 becomes 4.
        return Math.clamp(2 * Math.round(length / 2), min, max);
    }

    private static Background background(JsonObject json) {
        var sky = Lenient.text(json, "sky", "day");
        var color = Lenient.text(json, "color", "");
        // The type defaults to SKY, the sky must be one of SKIES, and the color is a 24-bit RGB
        // value without alpha.
        return new Background(
            word(BackgroundType.class, Lenient.text(json, "type", ""), BackgroundType.SKY),
            SKIES.contains(sky) ? sky : "day",
            COLOR.matcher(color).matches() ? Integer.parseInt(color.substring(1), 16) : 0x87CEEB,
            Lenient.flag(json, "clouds", false),
            Lenient.flag(json, "skyCycle", false)
        );
    }

    private static Range range(JsonObject json) {
        // Both sides are optional and no ordering between them is enforced.
        return new Range(Lenient.whole(json, "from"), Lenient.whole(json, "to"));
    }

    private static Look look(JsonObject json) {
        var cut = Lenient.whole(json, "cutAboveY");
        var light = Lenient.object(json, "light");
        return new Look(
            cut == null ? null : Math.clamp(cut, MIN_Y, MAX_Y),
            new Light(
                Lenient.clamped(light, "intensity", 1.0, MIN_LIGHT, MAX_LIGHT),
                Lenient.flag(light, "shadows", false),
                Lenient.flag(light, "ambientOcclusion", true)
            ),
            word(Weather.class, Lenient.text(json, "weather", ""), Weather.CLEAR)
        );
    }

    private static Pacing pacing(JsonObject json) {
        return new Pacing(
            Lenient.flag(json, "skipUnchanged", true),
            "activity".equals(Lenient.text(json, "density", "even")),
            PacingPlan.Easing.parse(Lenient.text(json, "easing", "")).orElse(PacingPlan.Easing.LINEAR),
            Lenient.clamped(json, "crossfadeMillis", 0, 0, MAX_CROSSFADE_MILLIS),
            "pingpong".equals(Lenient.text(json, "loop", "none")),
            Lenient.flag(json, "markers", true)
        );
    }

    private static Scene scene(JsonObject json) {
        // Read first because it also serves as the lower bound of farRadius, which keeps farRadius
        // at least radius: radius 64 with farRadius 10 yields 64.
        var radius = Lenient.clamped(json, "radius", 32, 0, MAX_RADIUS);
        return new Scene(
            "surroundings".equals(Lenient.text(json, "scope", "area")),
            radius,
            Lenient.clamped(json, "farRadius", 128, radius, MAX_FAR_RADIUS),
            Lenient.flag(json, "entities", true),
            Lenient.flag(json, "players", false),
            Lenient.flag(json, "blockEntities", true)
        );
    }

    private static <E extends Enum<E>> E word(Class<E> type, String wire, E fallback) {
        // Compares the wire text with each constant's name lower-cased under Locale.ROOT, so
        // "high" matches HIGH while "High", "HIGH" and null take the fallback; ROOT keeps the
        // result the same in every default locale.
        return Arrays.stream(type.getEnumConstants())
            .filter(constant -> constant.name().toLowerCase(Locale.ROOT).equals(wire))
            .findFirst()
            .orElse(fallback);
    }
}
