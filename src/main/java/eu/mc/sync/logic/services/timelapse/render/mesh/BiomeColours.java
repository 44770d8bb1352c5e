/*
 * Turns a biome id and a tint kind into a packed 0xRRGGBB colour. The constructor reads the three
 * colour maps once. colour() finds the biome's Climate in a concurrent cache, loading it from the
 * biome's JSON on first use. It then returns either the authored colour or a colour-map sample at
 * the biome's temperature and downfall. Grass alone then passes through the biome's GrassModifier,
 * which may depend on the block's x and z. Unknown or unreadable biomes resolve to the plains
 * climate, so every lookup yields a colour.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The grass, foliage, dry-foliage and water colour a biome gives the terrain in it, taken from the
 * assets: the biome's climate, the grass and foliage colour maps, and each biome file's authored
 * colours and grass-colour modifier.
 *
 * <p>Grass and foliage are sampled from the colour maps at the biome's climate unless the biome
 * file authors a colour of its own. Water falls back to a default where the file has none. The
 * grass-colour modifier applies to grass only.</p>
 */
final class BiomeColours {

    /** The biome used where a biome is unknown or its data is missing. */
    static final String PLAINS = "minecraft:plains";

    /** Fallbacks where a biome authors no colour and the colour map is missing. */
    private static final int GRASS_DEFAULT = 0xFF00FF;
    private static final int FOLIAGE_DEFAULT = 0x48B518;
    private static final int DRY_FOLIAGE_DEFAULT = 0x5C3C32;
    private static final int WATER_DEFAULT = 0x3F76E4;

    private final Assets assets;
    /** The colour maps as ARGB pixels, else null where absent or malformed. */
    private final int[] grassMap;
    private final int[] foliageMap;
    private final int[] dryFoliageMap;
    private final Map<String, Climate> climates = new ConcurrentHashMap<>();

    BiomeColours(Assets assets) {
        this.assets = assets;
        // A missing or mis-sized map becomes null here, and fromMap then returns the kind's
        // fallback constant instead.
        this.grassMap = colourMap("colormap/grass");
        this.foliageMap = colourMap("colormap/foliage");
        this.dryFoliageMap = colourMap("colormap/dry_foliage");
    }

    /**
     * The colour of one tint kind in the given biome at (x, z) as packed 0xRRGGBB: grass, foliage,
     * dry foliage and water come from the biome's climate; untinted and fixed kinds give white.
     */
    int colour(BakedBlock.Tint.Kind kind, String biomeId, int x, int z) {
        // A plain get serves cached biomes; computeIfAbsent runs load at most once per id even
        // when several threads miss at the same time.
        var climate = climates.get(biomeId);
        if (climate == null) climate = climates.computeIfAbsent(biomeId, this::load);
        return switch (kind) {
            // Untinted and fixed kinds come out white here; BiomeTints answers those two kinds
            // itself before asking this class.
            case NONE, FIXED -> 0xFFFFFF;
            case GRASS -> climate.grass(x, z, grassMap);
            case FOLIAGE -> climate.foliage >= 0 ? climate.foliage : climate.fromMap(foliageMap, FOLIAGE_DEFAULT);
            case DRY_FOLIAGE -> climate.dryFoliage >= 0 ? climate.dryFoliage : climate.fromMap(dryFoliageMap, DRY_FOLIAGE_DEFAULT);
            // Water never samples a map, because load has already replaced a missing water colour
            // with WATER_DEFAULT.
            case WATER -> climate.water;
        };
    }

    /** A colour map's pixels, else null — absent, not 256 wide, or less than 256 high. */
    private int[] colourMap(String id) {
        Texture texture = assets.texture(id).orElse(null);
        // Requiring width 256 and at least 256 rows guarantees 65536 pixels, enough for every
        // index fromMap can build.
        return texture == null || texture.width() != 256 || texture.height() < 256 ? null : texture.argb();
    }

    /**
     * Reads one biome's file: its temperature and downfall, the colours its effects author, and its
     * grass-colour modifier. Missing fields take defaults.
     */
    private Climate load(String biomeId) {
        var path = Ids.assetPath(biomeId, "worldgen/biome/", ".json");
        JsonElement json = assets.data(path).orElse(null);
        // Any unreadable file falls back to plains; if the plains file is unreadable too, the
        // built-in Climate.PLAINS ends the recursion, so the fallback cannot loop.
        if (json == null || !json.isJsonObject()) {
            // A biome without usable data tints as the plains.
            return biomeId.equals(PLAINS) ? Climate.PLAINS : load(PLAINS);
        }
        var root = json.getAsJsonObject();
        // A missing or non-object effects entry becomes an empty object, so every colour below
        // reads -1 and the modifier reads as none.
        var effects = root.has("effects") && root.get("effects").isJsonObject()
                ? root.getAsJsonObject("effects") : new JsonObject();
        var grass = effects.has("grass_color_modifier")
                ? effects.get("grass_color_modifier").getAsString() : "none";
        // Only water is defaulted here; the other colours keep -1 so they are sampled from the
        // maps on each call.
        var water = colour(effects, "water_color");
        return new Climate(
                (float) Json.number(root, "temperature", 0.8),
                (float) Json.number(root, "downfall", 0.4),
                colour(effects, "grass_color"),
                colour(effects, "foliage_color"),
                colour(effects, "dry_foliage_color"),
                water < 0 ? WATER_DEFAULT : water,
                GrassModifier.byName(grass));
    }

    /** A colour field as packed 0xRRGGBB, else -1 where absent or unparsable. */
    private static int colour(JsonObject effects, String key) {
        if (!effects.has(key) || !effects.get(key).isJsonPrimitive()) return -1;
        var text = effects.get(key).getAsString();
        try {
            // Either '#'-prefixed hex or decimal.
            return (text.startsWith("#") ? Integer.parseInt(text.substring(1), 16) : Integer.parseInt(text)) & 0xFFFFFF;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /** How a biome alters its grass colour. */
    enum GrassModifier {
        NONE,
        DARK_FOREST,
        SWAMP;

        /**
         * Any unrecognised name, "none" included, maps to NONE.
         */
        static GrassModifier byName(String name) {
            return switch (name) {
                case "dark_forest" -> DARK_FOREST;
                case "swamp" -> SWAMP;
                default -> NONE;
            };
        }

        int modify(double x, double z, int base) {
            return switch (this) {
                case NONE -> base;
                // Averages each channel with a fixed dark green.
                case DARK_FOREST -> ((base & 0xFEFEFE) + 0x28340A) >> 1;
                // Biome-info noise split at -0.1 into two greens.
                case SWAMP -> BiomeNoise.BIOME_INFO.get(x * 0.0225, z * 0.0225) < -0.1 ? 0x4C763C : 0x6A7039;
            };
        }
    }

    /** One biome's climate: what its colour maps are sampled at, and which colours it authored. */
    private record Climate(
            float temperature,
            float downfall,
            /** Authored colours, or -1 to sample the colour maps. */
            int grass,
            int foliage,
            int dryFoliage,
            int water,
            GrassModifier modifier
    ) {
        /**
         * Used only where even the plains file is unreadable.
         */
        static final Climate PLAINS = new Climate(0.8f, 0.4f, -1, -1, -1, WATER_DEFAULT, GrassModifier.NONE);

        int grass(int x, int z, int[] map) {
            // An authored grass colour skips the map, but the modifier applies either way, so
            // SWAMP replaces even an authored colour.
            int base = grass >= 0 ? grass : fromMap(map, GRASS_DEFAULT);
            return modifier.modify(x, z, base);
        }

        /**
         * Samples a 256x256 colour map at the biome's climate: x from temperature, y from downfall
         * scaled by temperature, both counted from the high end.
         */
        int fromMap(int[] map, int fallback) {
            if (map == null) return fallback;
            double x = Math.max(0f, Math.min(1f, temperature));
            // Downfall is scaled by the clamped temperature, so only points with y <= x are
            // reached. Example: temperature 0.5 and downfall 1.0 give x = y = 0.5, so px = py =
            // (int) 127.5 = 127 and index = 127 * 256 + 127 = 32639.
            double y = Math.max(0f, Math.min(1f, downfall)) * x;
            var px = (int) ((1.0 - x) * 255.0);
            var py = (int) ((1.0 - y) * 255.0);
            // Each row holds 256 pixels: py picks the row and px the column.
            var index = (py << 8) | px;
            return index >= map.length ? fallback : map[index] & 0xFFFFFF;
        }
    }
}
