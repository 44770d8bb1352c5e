/*
 * Renders banner block entities. The renderer picks a wall or standing transform from the block
 * state and derives a sway phase from the position and tick. It then hands off to draw, which gets
 * a composited texture from texture and emits the main and flag model layers. Compositing clones
 * the base sprite and blends over it the tinted pattern base and then up to sixteen tinted pattern
 * layers. The result is cached by base colour and layer list, so banners with the same design
 * reuse one texture. Pattern ids become asset paths through assetId, either read inline or looked
 * up in a data file.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.part.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Banners: the standing and wall models, a flag sway whose phase is keyed off
 * the block position and tick, and banner pattern compositing: the base
 * pattern tinted with the base colour, then each layer's
 * {@code entity/banner/<asset_id>} texture tinted with its colour, in order.
 */
final class Banners {
    static final String BANNERS = "renderer.blockentity.BannerRenderer";
    private static final String SHEETS = "renderer.Sheets";
    /**
     * Caps how many pattern entries are read: entries past the sixteenth are neither keyed nor
     * blended, so banners differing only there share one cache entry.
     */
    private static final int MAX_PATTERNS = 16;

    private final Models models;
    /**
     * Composites keyed by the string built in texture; the shown code only adds entries and never
     * removes them, and the concurrent map tolerates callers on several threads.
     */
    private final Map<String, Texture> composites = new ConcurrentHashMap<>();

    Banners(Models models) {
        this.models = models;
    }

    Renderer renderer() {
        return (data, state, out) -> {
            // Wall banners are recognised only by this path suffix; every other banner is treated
            // as standing.
            boolean wall = state.path().endsWith("_wall_banner");
            // Wall banners look up their transform by facing and standing ones by rotation masked
            // to 0..15, so a rotation of 17 becomes 1; either lookup may give null.
            PoseStack transform = wall
                    ? models.transform(BANNERS, "TRANSFORMATIONS", "wallTransforms", state.get("facing", "north"))
                    : models.transform(BANNERS, "TRANSFORMATIONS", "freeTransformations",
                    String.valueOf(state.getInt("rotation", 0) & 15));
            // The base colour comes from the dye prefix of the block name; a null here falls back
            // to white below.
            Dye base = Dye.prefixOf(state.path());
            // With no transform for this state nothing is drawn.
            if (transform == null) return;
            // Phase in [0,1): weighted position plus tick, floorMod keeping negatives
            // non-negative. For block (1,2,3) at tick 10 that is 7+18+39+10 = 74, giving 0.74, so
            // neighbours sway out of step and one swing takes 100 ticks.
            float phase = Math.floorMod(out.x() * 7L + out.y() * 9L + out.z() * 13L + out.tick(), 100) / 100f;
            draw(base == null ? Dye.WHITE : base, data.get("patterns"), wall, phase, transform, out);
        };
    }

    /** The banner at a pose: the main part at rest and the swaying flag. */
    void draw(Dye base, JsonElement patterns, boolean wall, float phase, PoseStack transform, BlockEntityOutput out) {
        // A missing base sprite makes texture return null, and then neither part is drawn.
        Texture texture = texture(base, patterns);
        if (texture == null) return;
        String model = wall ? "minecraft:wall_banner" : "minecraft:standing_banner";
        Surface surface = Surface.cutout(texture);
        models.layer(model + "#main").ifPresent(m -> out.model(m, Posing.REST, transform, surface));
        // flag sway (the rest of the model stays put)
        double sway = -0.0125f + 0.01f * Math.cos(2 * Math.PI * phase);
        // The sway runs from -0.0025 at phase 0 to -0.0225 at phase 0.5; times pi it becomes the
        // flag's x rotation in radians, about -0.008 to -0.071.
        Posing posing = new Posing().set("flag", (float) (sway * Math.PI), 0f, 0f);
        models.layer(model + "#flag").ifPresent(m -> out.model(m, posing, transform, surface));
    }

    /** The composited banner texture, cached by base colour and pattern layers. */
    Texture texture(Dye base, JsonElement patterns) {
        // The key lists the base colour and then each object layer's asset and colour in order, so
        // layer order matters; an unresolved asset appears as null in the key but is skipped when
        // blending.
        StringBuilder key = new StringBuilder("banner:").append(base.id());
        // Anything but an array, including a missing field, counts as no layers.
        JsonArray layers = patterns != null && patterns.isJsonArray() ? patterns.getAsJsonArray() : new JsonArray();
        for (int i = 0; i < Math.min(MAX_PATTERNS, layers.size()); i++) {
            if (!layers.get(i).isJsonObject()) continue;
            JsonObject layer = layers.get(i).getAsJsonObject();
            // A missing or unknown colour name is keyed, and later blended, as white.
            key.append(';').append(assetId(layer.get("pattern"))).append('=').append(Dye.byName(Json.string(layer.get("color")), Dye.WHITE).id());
        }
        String id = key.toString();
        // A cache hit returns before any pixel work.
        Texture known = composites.get(id);
        if (known != null) return known;
        Texture baseSprite = models.sprite(SHEETS, "BANNER_BASE");
        if (baseSprite == null) return null;
        // Cloned so that blending never writes into the base sprite's own pixel array.
        int[] argb = baseSprite.argb().clone();
        // The pattern base is tinted with the base colour first; if that sprite is missing or has
        // another width, blend does nothing and the plain base remains.
        blend(argb, baseSprite.width(), models.sprite(SHEETS, "BANNER_PATTERN_BASE"), base.diffuse);
        for (int i = 0; i < Math.min(MAX_PATTERNS, layers.size()); i++) {
            if (!layers.get(i).isJsonObject()) continue;
            JsonObject layer = layers.get(i).getAsJsonObject();
            String asset = assetId(layer.get("pattern"));
            if (asset == null) continue;
            // Layers are blended in list order, so later ones cover earlier ones.
            blend(argb, baseSprite.width(), models.texture("entity/banner/" + asset),
                    Dye.byName(Json.string(layer.get("color")), Dye.WHITE).diffuse);
        }
        // The cache key doubles as the texture's id.
        Texture composite = Texture.still(id, baseSprite.width(), baseSprite.height(), argb);
        composites.put(id, composite);
        return composite;
    }

    /**
     * Resolves a layer's pattern to an asset path. An object supplies asset_id directly, and a
     * string id is looked up as banner_pattern/<path>.json to read its asset_id. The result passes
     * through Ids.path, and any other shape or a missing file gives null.
     */
    private String assetId(JsonElement pattern) {
        String asset = null;
        if (pattern != null && pattern.isJsonObject() && pattern.getAsJsonObject().has("asset_id")) {
            asset = pattern.getAsJsonObject().get("asset_id").getAsString();
        } else if (pattern != null && pattern.isJsonPrimitive()) {
            String path = Ids.path(pattern.getAsString());
            asset = models.assets().data("banner_pattern/" + path + ".json")
                    .filter(JsonElement::isJsonObject)
                    .map(json -> json.getAsJsonObject().get("asset_id"))
                    .map(JsonElement::getAsString).orElse(null);
        }
        return asset == null ? null : Ids.path(asset);
    }

    /** Standard 'over' blend of a tinted, same-width layer onto the canvas. */
    static void blend(int[] canvas, int width, Texture pattern, int tint) {
        // A layer of another width would misalign rows, so it is skipped. Only width times
        // frameHeight pixels are touched, never more than the canvas holds.
        if (pattern == null || pattern.width() != width) return;
        int[] layer = pattern.argb();
        int pixels = Math.min(canvas.length, pattern.width() * pattern.frameHeight());
        for (int i = 0; i < pixels; i++) {
            // Fully transparent layer pixels leave the canvas as it is.
            int a = layer[i] >>> 24;
            if (a == 0) continue;
            int dst = canvas[i];
            // The tint scales each channel before mixing: a layer value of 200 with a tint of 128
            // gives 200*128/255 = 100 in integer division.
            int r = mix(dst >> 16 & 255, (layer[i] >> 16 & 255) * (tint >> 16 & 255) / 255, a);
            int g = mix(dst >> 8 & 255, (layer[i] >> 8 & 255) * (tint >> 8 & 255) / 255, a);
            int b = mix(dst & 255, (layer[i] & 255) * (tint & 255) / 255, a);
            // The output alpha is the larger of the canvas and layer alpha.
            int alpha = Math.max(dst >>> 24, a);
            canvas[i] = alpha << 24 | r << 16 | g << 8 | b;
        }
    }

    /**
     * Interpolates by alpha/255, with +127 rounding to nearest: under 0, over 100 and alpha 128
     * give (12800+127)/255 = 50.
     */
    private static int mix(int under, int over, int alpha) {
        return (under * (255 - alpha) + over * alpha + 127) / 255;
    }
}
