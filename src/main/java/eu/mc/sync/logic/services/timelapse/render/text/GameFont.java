/*
 * Builds a glyph table for each code point from a resource pack's font JSON files and serves
 * advances, text widths and glyph textures tinted to an opacity. Loading starts at the default
 * font and walks its providers in file order, following reference providers recursively. Every
 * insert uses putIfAbsent, so the first provider that defines a code point wins. of keeps one font
 * per Assets instance in a weak, synchronized cache. Textures are built lazily and cached for each
 * pair of code point and opacity.
 */
package eu.mc.sync.logic.services.timelapse.render.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Minecraft's default font, rebuilt from the pack's font JSONs: "bitmap" providers
 * become per-code-point glyphs, "space" providers contribute advances and "reference"
 * providers follow another font. Bold adds one pixel to the advance.
 */
public final class GameFont {

    /** One code point's artwork: alpha coverage, its scale to the font height, top offset and advance. */
    public record Glyph(int width, int height, byte[] alpha, float scale, int top, int advance) {
        /**
         * Space glyphs carry an empty alpha array, so they add an advance but never produce a
         * texture.
         */
        public boolean drawn() {
            return alpha.length > 0;
        }

        /**
         * The drawn width in font pixels: an 8-wide cell at scale 1 and a 16-wide cell at scale
         * 0.5 both end at 8.
         */
        public float right() {
            return width * scale;
        }

        /**
         * The top offset plus the scaled cell height, in the same units as right.
         */
        public float bottom() {
            return top + height * scale;
        }
    }

    /**
     * An empty font: every code point falls back to MISSING_ADVANCE and texture always returns
     * null.
     */
    public static final GameFont NONE = new GameFont(Map.of());

    private static final String DEFAULT = "minecraft:default";
    private static final int DEFAULT_HEIGHT = 8;
    /**
     * Weak keys let a cached font be dropped once its Assets is no longer referenced anywhere
     * else.
     */
    private static final Map<Assets, GameFont> LOADED = Collections.synchronizedMap(new WeakHashMap<>());
    /** The advance used for code points without a glyph. */
    public static final int MISSING_ADVANCE = 5;

    private final Map<Integer, Glyph> glyphs;
    /**
     * Keyed by the code point shifted left 8 bits, with the opacity byte in the low 8 bits, so
     * each opacity of a glyph is cached separately.
     */
    private final Map<Long, Texture> textures = new ConcurrentHashMap<>();

    private GameFont(Map<Integer, Glyph> glyphs) {
        this.glyphs = glyphs;
    }

    public static GameFont of(Assets assets) {
        // Holding the map's lock across computeIfAbsent means concurrent callers for the same pack
        // load it only once; callers for other packs wait meanwhile.
        synchronized (LOADED) {
            return LOADED.computeIfAbsent(assets, pack -> load(pack));
        }
    }

    /**
     * Skips the cache and always rebuilds. The visited set is shared across every reference
     * followed, so a cycle of references ends instead of recursing forever.
     */
    public static GameFont load(Assets assets) {
        Map<Integer, Glyph> glyphs = new HashMap<>();
        read(assets, DEFAULT, glyphs, new HashSet<>());
        return new GameFont(Map.copyOf(glyphs));
    }

    public Glyph glyph(int code) {
        return glyphs.get(code);
    }

    public int advance(int code, boolean bold) {
        Glyph glyph = glyphs.get(code);
        // A code point with no glyph counts 5, or 6 when bold; a space glyph of advance 4 counts 5
        // when bold.
        return (glyph != null ? glyph.advance() : MISSING_ADVANCE) + (bold ? 1 : 0);
    }

    public int width(String text, boolean bold) {
        // Sums advances per code point, so a surrogate pair counts as one glyph.
        return text.codePoints().map(cp -> advance(cp, bold)).sum();
    }

    /**
     * The glyph's texture at the given opacity, cached per opacity; null when nothing is drawn.
     */
    public Texture texture(int code, int alpha256) {
        Glyph glyph = glyphs.get(code);
        // Unknown code points and space glyphs both yield null.
        if (glyph == null || !glyph.drawn()) {
            return null;
        }
        // Only the low byte of alpha256 is used, both in the cache key and in the multiply below.
        return textures.computeIfAbsent((long) code << 8 | (alpha256 & 0xFF), key -> {
            int[] argb = new int[glyph.width() * glyph.height()];
            for (int i = 0; i < argb.length; i++) {
                // RGB is always white and only alpha varies: coverage 255 at opacity 128 gives
                // 255*128/255 = 128, and coverage 128 gives 64.
                argb[i] = ((glyph.alpha()[i] & 0xFF) * (alpha256 & 0xFF) / 255) << 24 | 0xFFFFFF;
            }
            return Texture.still("font/glyph/" + Integer.toHexString(code) + "/" + (alpha256 & 0xFF),
                    glyph.width(), glyph.height(), argb);
        });
    }

    private static void read(Assets assets, String id, Map<Integer, Glyph> glyphs, Set<String> visited) {
        // Set.add returns false for an id already read, which ends reference cycles and repeated
        // reads.
        if (!visited.add(id)) {
            return;
        }
        JsonElement root = assets.json("font/" + Ids.path(id) + ".json").orElse(null);
        // A missing file, a non-object root or a missing providers array adds nothing; no error is
        // raised.
        if (root == null || !root.isJsonObject() || !root.getAsJsonObject().has("providers")
                || !root.getAsJsonObject().get("providers").isJsonArray()) {
            return;
        }
        for (JsonElement element : root.getAsJsonObject().getAsJsonArray("providers")) {
            // A provider is skipped when it is not an object or when passes rejects its filter.
            if (!element.isJsonObject() || !passes(Json.object(element.getAsJsonObject(), "filter"))) {
                continue;
            }
            JsonObject provider = element.getAsJsonObject();
            // A reference is read in place, so its glyphs take precedence over providers listed
            // later in this file. Unknown types are ignored.
            switch (Json.string(provider, "type", "")) {
                case "reference" -> read(assets, Json.string(provider, "id", ""), glyphs, visited);
                case "space" -> space(Json.object(provider, "advances"), glyphs);
                case "bitmap" -> bitmap(assets, provider, glyphs);
                default -> { }
            }
        }
    }

    private static boolean passes(JsonObject filter) {
        // A filter passes only when none of its options reads as true; an empty filter always
        // passes.
        for (Map.Entry<String, JsonElement> option : filter.entrySet()) {
            if (Json.bool(filter, option.getKey(), false)) {
                return false;
            }
        }
        return true;
    }

    private static void space(JsonObject advances, Map<Integer, Glyph> glyphs) {
        for (String key : advances.keySet()) {
            double advance = Json.number(advances, key, Double.NaN);
            // Keys that are not exactly one code point, and advances that are not numbers, are
            // skipped. The advance is rounded half up, so 4.5 becomes 5.
            if (key.codePointCount(0, key.length()) == 1 && !Double.isNaN(advance)) {
                glyphs.putIfAbsent(key.codePointAt(0), new Glyph(0, 0, new byte[0], 1f, 0, (int) Math.round(advance)));
            }
        }
    }

    private static void bitmap(Assets assets, JsonObject provider, Map<Integer, Glyph> glyphs) {
        String file = Json.string(provider, "file", "");
        // The file must end in .png; that suffix is stripped to form the texture id.
        if (!provider.has("chars") || !provider.get("chars").isJsonArray() || !file.endsWith(".png")) {
            return;
        }
        Texture sheet = assets.texture(file.substring(0, file.length() - ".png".length())).orElse(null);
        var chars = provider.getAsJsonArray("chars");
        if (sheet == null || chars.size() == 0) {
            return;
        }
        int columns = -1;
        // Every row must be a string with the same non-zero code point count. One bad row abandons
        // the whole provider.
        for (JsonElement row : chars) {
            int count = row.isJsonPrimitive() ? row.getAsString().codePointCount(0, row.getAsString().length()) : -1;
            if (count <= 0 || (columns >= 0 && count != columns)) {
                return;
            }
            columns = count;
        }
        // Cell size comes from dividing the sheet evenly: a 128×128 sheet with 16 rows of 16 gives
        // 8×8 cells. Integer division drops any remainder.
        int cellWidth = sheet.width() / columns;
        int cellHeight = sheet.frameHeight() / chars.size();
        double heightValue = Json.number(provider, "height", Double.NaN);
        // Height defaults to 8 and is otherwise rounded and clamped to 1..256.
        int height = Double.isNaN(heightValue) ? DEFAULT_HEIGHT : Math.clamp(Math.round(heightValue), 1, 256);
        double ascent = Json.number(provider, "ascent", Double.NaN);
        // A cell of zero size, which happens when there are more columns than pixels, or a missing
        // ascent abandons the provider.
        if (cellWidth == 0 || cellHeight == 0 || Double.isNaN(ascent)) {
            return;
        }
        // Scales cell pixels to font pixels: height 8 over 16-pixel cells gives 0.5.
        float scale = (float) height / cellHeight;
        int row = 0;
        for (JsonElement line : chars) {
            int column = 0;
            for (int code : line.getAsString().codePoints().toArray()) {
                if (code != 0) {    // \0 marks a blank cell
                    byte[] alpha = cell(sheet, column * cellWidth, row * cellHeight, cellWidth, cellHeight);
                    // The inked width is scaled, rounded half up, and gets one pixel of spacing
                    // added. For example, 5 inked columns at scale 1 give 6, and 10 at scale 0.5
                    // give 5 + 1 = 6.
                    int advance = (int) (0.5 + usedWidth(alpha, cellWidth, cellHeight) * scale) + 1;
                    // The top offset is 7 minus the rounded ascent, so an ascent of 7 puts the
                    // glyph's top at 0.
                    glyphs.putIfAbsent(code, new Glyph(cellWidth, cellHeight, alpha, scale,
                            (DEFAULT_HEIGHT - 1) - (int) Math.round(ascent), advance));
                }
                // The column still advances past blank cells, so later cells keep their positions
                // on the sheet.
                column++;
            }
            row++;
        }
    }

    /**
     * Copies the high byte of each ARGB pixel in the cell's rectangle, row by row into a
     * width×height array. Rows are read at sheet.width() stride from the start of argb.
     */
    private static byte[] cell(Texture sheet, int x0, int y0, int width, int height) {
        byte[] alpha = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                alpha[y * width + x] = (byte) (sheet.argb()[(y0 + y) * sheet.width() + x0 + x] >>> 24);
            }
        }
        return alpha;
    }

    /** The width up to the rightmost column with any coverage, 0 for a blank cell. */
    static int usedWidth(byte[] alpha, int width, int height) {
        // Scans columns from right to left and stops at the first covered pixel; ink in columns
        // 0..4 of an 8-wide cell gives 5.
        for (int x = width - 1; x >= 0; x--) {
            for (int y = 0; y < height; y++) {
                if (alpha[y * width + x] != 0) {
                    return x + 1;
                }
            }
        }
        return 0;
    }
}
