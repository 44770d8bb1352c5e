/*
 * Turns one item-model tint definition into a packed ARGB int for a given stack. colour reads the
 * definition's type and fallback, then hands the matching stack component to one helper: rgb with
 * opaque for plain colours, potion through potionName and mix (which feeds add) for effect blends,
 * firework for palette averages, and grass for a colormap sample. The static EFFECTS and POTIONS
 * tables are read-only inputs to the potion path. Every branch sets the top alpha byte except the
 * constant value and the fallback, which pass through as given.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Map;
import java.util.Optional;

/**
 * Computes the colour of one item model tint definition, by its
 * {@code type}:
 *
 * <ul>
 *   <li>{@code constant} — the supplied {@code value}.</li>
 *   <li>{@code dye} — the {@code dyed_color} item stack component, or
 *       {@code default} while undyed.</li>
 *   <li>{@code map_color} — the {@code map_color} component, or
 *       {@code default}.</li>
 *   <li>{@code potion} — the {@code potion_contents} component, as the
 *       amplifier-weighted mix of the named potion's effect colours (or
 *       its {@code custom_color}), {@code default} when empty.</li>
 *   <li>{@code firework} — the {@code firework_explosion} component,
 *       averaged over its {@code colors}, {@code default} when empty.</li>
 *   <li>{@code grass} — sampled from the {@code colormap/grass} texture
 *       at the {@code temperature}/{@code downfall} coordinate the
 *       definition supplies, 0.5/1.0 by default.</li>
 * </ul>
 *
 * Any other type yields {@code default}.
 */
final class ItemTints {

    /**
     * Private so the class only ever serves its static helpers.
     */
    private ItemTints() {}

    /** Resolve one tint definition against the stack's components. */
    static int colour(JsonObject tint, ItemStack stack, Assets assets) {
        // Without a default the fallback is -1, an int with all 32 bits set, so an unresolved tint
        // still yields a full ARGB value.
        int fallback = tint.has("default") ? tint.get("default").getAsInt() : -1;
        // Cases compare the result of Ids.path applied to the type string; a type with no case
        // returns the fallback.
        return switch (Ids.path(Json.string(tint, "type", ""))) {
            // A constant tint returns value exactly as written, with no alpha forced on, unlike
            // the component-based cases.
            case "constant" -> tint.has("value") ? tint.get("value").getAsInt() : fallback;
            // An undyed stack has no dyed_color component, so rgb returns null and opaque
            // substitutes the fallback.
            case "dye" -> opaque(rgb(stack.component("dyed_color")), fallback);
            case "map_color" -> opaque(rgb(stack.component("map_color")), fallback);
            // The potion and firework helpers get the raw component, possibly null, and decide on
            // the fallback themselves.
            case "potion" -> potion(stack.component("potion_contents"), fallback);
            case "firework" -> firework(stack.component("firework_explosion"), fallback);
            // Grass ignores the stack and uses only the definition's climate values.
            case "grass" -> grass(
                    assets,
                    (float) Json.number(tint, "temperature", 0.5d),
                    (float) Json.number(tint, "downfall", 1.0d)
            );
            // other tint types are not modelled.
            default -> fallback;
        };
    }

    // ---- colours ------------------------------------------------------

    private static int opaque(Integer rgb, int fallback) {
        // Adds a full alpha byte to a 24-bit colour, e.g. 0x123456 becomes 0xFF123456; null means
        // the component was absent or unreadable.
        return rgb == null ? fallback : 0xFF000000 | rgb;
    }

    /** The {@code (argb & 0xFFFFFF)} a colour component carries — a bare
     *  int, or {@code {"rgb": n}}. */
    private static Integer rgb(JsonElement e) {
        if (e == null) {
            return null;
        }
        // A bare number is masked to its low 24 bits, so any alpha it carried is dropped before
        // opaque sets alpha to 0xFF.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return e.getAsInt() & 0xFFFFFF;
        }
        if (e.isJsonObject() && e.getAsJsonObject().has("rgb")) {
            return e.getAsJsonObject().get("rgb").getAsInt() & 0xFFFFFF;
        }
        // Any other shape, such as a string or an object without rgb, is treated like an absent
        // component.
        return null;
    }

    /**
     * The effect colour mix of a potion-contents component. An explicit
     * {@code custom_color} wins; otherwise the named potion's effect
     * recipe (with its {@code custom_effects} appended) is blended, each
     * effect weighing {@code 1 + amplifier}. Contents without any known
     * effect fall back.
     */
    private static int potion(JsonElement contents, int fallback) {
        if (contents == null) {
            return fallback;
        }
        // A bare primitive is read as a potion id with no custom effects; an unknown id gives a
        // null recipe, which mix turns into the fallback.
        if (contents.isJsonPrimitive()) {
            return mix(POTIONS.get(potionName(contents.getAsString())), null, fallback);
        }
        if (!contents.isJsonObject()) {
            return fallback;
        }
        JsonObject o = contents.getAsJsonObject();
        // custom_color short-circuits the blend: it is returned with alpha forced on and no effect
        // colour is consulted.
        if (o.has("custom_color")) {
            return 0xFF000000 | o.get("custom_color").getAsInt();
        }
        // The recipe comes from POTIONS by the prefix-stripped name; a missing or unknown potion
        // leaves base null, so only custom_effects can contribute.
        Object[] base = o.has("potion")
                ? POTIONS.get(potionName(o.get("potion").getAsString()))
                : null;
        return mix(base, o.has("custom_effects") ? o.get("custom_effects") : null, fallback);
    }

    /** The potion's path with a {@code long_} or {@code strong_} prefix
     *  dropped, so variants share the base recipe. */
    private static String potionName(String id) {
        String name = Ids.path(id);
        // Only one leading long_ or strong_ is removed, e.g. a path of strong_healing becomes
        // healing and shares the plain potion's recipe.
        return name.replaceFirst("^(long|strong)_", "");
    }

    /** Blend the weighted effect colours each effect contributes —
     *  weight {@code 1 + amplifier}. {@code custom} is a JSON effect
     *  array (or {@code null}). */
    private static int mix(Object[] base, JsonElement custom, int fallback) {
        // Channels accumulate as fractions of 255 times weight, so dividing by the total weight at
        // the end gives a weighted mean.
        float[] sum = new float[4]; // r, g, b, weight
        if (base != null) {
            // Recipes are flat pairs of effect key and Integer weight, so the loop steps by two
            // and the casts rely on that layout in POTIONS.
            for (int i = 0; i < base.length; i += 2) {
                // Recipe weights are used as stored, not as 1 + amplifier; a key missing from
                // EFFECTS passes null and add skips it.
                add(sum, EFFECTS.get((String) base[i]), (Integer) base[i + 1]);
            }
        }
        if (custom != null && custom.isJsonArray()) {
            for (JsonElement e : custom.getAsJsonArray()) {
                JsonObject effect = e.getAsJsonObject();
                String id = Ids.path(Json.string(effect, "id", ""));
                // A missing amplifier counts as 0, so the effect weighs 1; amplifier 2 weighs 3.
                int amplifier = effect.has("amplifier") ? effect.get("amplifier").getAsInt() : 0;
                add(sum, EFFECTS.get(id), amplifier + 1);
            }
        }
        // Zero total weight means no known effect was found, e.g. an empty custom_effects list and
        // no potion, so the fallback is returned before any division.
        if (sum[3] == 0) {
            return fallback;
        }
        // Worked example: one effect with red 255 at weight 3 and one with red 0 at weight 1 give
        // sum[0] = 3 and sum[3] = 4, so red = round(0.75 * 255) = round(191.25) = 191.
        int r = Math.round(sum[0] / sum[3] * 255f);
        int g = Math.round(sum[1] / sum[3] * 255f);
        int b = Math.round(sum[2] / sum[3] * 255f);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Adds one effect colour to the running sums; a null colour, meaning the key is not in
     * EFFECTS, adds neither colour nor weight.
     */
    private static void add(float[] sum, Integer rgb, int weight) {
        if (rgb == null) {
            return;
        }
        sum[0] += ((rgb >> 16) & 0xFF) / 255f * weight;
        sum[1] += ((rgb >> 8) & 0xFF) / 255f * weight;
        sum[2] += (rgb & 0xFF) / 255f * weight;
        sum[3] += weight;
    }

    /** Average of a {@code firework_explosion}'s palette: the plain
     *  per-channel average, unweighted. */
    private static int firework(JsonElement explosion, int fallback) {
        // The component must be an object with a colors array; anything else yields the fallback.
        if (explosion == null || !explosion.isJsonObject() || !explosion.getAsJsonObject().has("colors")) {
            return fallback;
        }
        // Per-channel totals are longs, so a long colour list cannot overflow them.
        long r = 0;
        long g = 0;
        long b = 0;
        int n = 0;
        for (JsonElement c : explosion.getAsJsonObject().getAsJsonArray("colors")) {
            int rgb = c.getAsInt();
            r += (rgb >> 16) & 0xFF;
            g += (rgb >> 8) & 0xFF;
            b += rgb & 0xFF;
            n++;
        }
        // Integer division truncates, e.g. colours 0xFF0000 and 0x000000 give red 255 / 2 = 127;
        // an empty colors array gives the fallback.
        return n == 0 ? fallback
                : 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /**
     * Sample the grass colormap at a climate:
     * {@code x = (1 - temperature) * 255} and
     * {@code y = (1 - temperature * downfall) * 255}. Falls back to a
     * medium green when the palette is absent, and to magenta when the
     * coordinate lies outside it.
     */
    static int grass(Assets assets, float temperature, float downfall) {
        // The palette is looked up on every call, not cached here.
        Optional<Texture> map = assets.texture("colormap/grass");
        if (map.isEmpty()) {
            return 0xFF91BD59;
        }
        // Clamping both inputs to 0..1 keeps x and y within 0..255 whatever the definition
        // supplies.
        double t = Math.max(0f, Math.min(1f, temperature));
        double d = Math.max(0f, Math.min(1f, downfall)) * t;
        // Casting truncates: the defaults 0.5 and 1.0 give t = 0.5 and d = 0.5, so x = (int) 127.5
        // = 127 and y = 127.
        int x = (int) ((1.0 - t) * 255.0);
        int y = (int) ((1.0 - d) * 255.0);
        Texture texture = map.get();
        // A palette narrower or shorter than 256 pixels can miss the coordinate, which gives the
        // magenta colour instead of reading out of bounds.
        if (x >= texture.width() || y >= texture.height()) {
            return 0xFFFF00FF;
        }
        // Pixels are stored row by row, so the index is y * width + x; OR-ing in 0xFF000000 makes
        // the sample opaque whatever alpha the palette had.
        return 0xFF000000 | texture.argb()[y * texture.width() + x];
    }

    // ---- content tables -------------------------------------------------

    /** Mob-effect colours (RGB). */
    private static final java.util.Map<String, Integer> EFFECTS = java.util.Map.ofEntries(
            java.util.Map.entry("speed", 0x33EBFF),
            java.util.Map.entry("slowness", 0x8BAFE0),
            java.util.Map.entry("haste", 0xD9C043),
            java.util.Map.entry("mining_fatigue", 0x4A4217),
            java.util.Map.entry("strength", 0xFFC700),
            java.util.Map.entry("instant_health", 0xF82423),
            java.util.Map.entry("instant_damage", 0xA9656A),
            java.util.Map.entry("jump_boost", 0xFDFF84),
            java.util.Map.entry("nausea", 0x551D4A),
            java.util.Map.entry("regeneration", 0xCD5CAB),
            java.util.Map.entry("resistance", 0x9146F0),
            java.util.Map.entry("fire_resistance", 0xFF9900),
            java.util.Map.entry("water_breathing", 0x98DAC0),
            java.util.Map.entry("invisibility", 0xF6F6F6),
            java.util.Map.entry("blindness", 0x1F1F23),
            java.util.Map.entry("night_vision", 0xC2FF66),
            java.util.Map.entry("hunger", 0x587653),
            java.util.Map.entry("weakness", 0x484D48),
            java.util.Map.entry("poison", 0x87A363),
            java.util.Map.entry("wither", 0x736156),
            java.util.Map.entry("health_boost", 0xF87D23),
            java.util.Map.entry("absorption", 0x2552A5),
            java.util.Map.entry("saturation", 0xF82423),
            java.util.Map.entry("glowing", 0x94A061),
            java.util.Map.entry("levitation", 0xCEFFFF),
            java.util.Map.entry("luck", 0x59C106),
            java.util.Map.entry("unluck", 0xC0A44D),
            java.util.Map.entry("slow_falling", 0xF3CFB9),
            java.util.Map.entry("conduit_power", 0x1DC2D1),
            java.util.Map.entry("dolphins_grace", 0x88A3BE),
            java.util.Map.entry("bad_omen", 0x0B6138),
            java.util.Map.entry("hero_of_the_village", 0x44FF44),
            java.util.Map.entry("darkness", 0x292721),
            java.util.Map.entry("trial_omen", 0x16A6A6),
            java.util.Map.entry("raid_omen", 0xDE4058),
            java.util.Map.entry("wind_charged", 0xBDC9FF),
            java.util.Map.entry("weaving", 0x78695A),
            java.util.Map.entry("oozing", 0x99FFA3),
            java.util.Map.entry("infested", 0x8C9B8C)
    );

    /** Each potion's {@code {effect, weight}} recipe, for the weighted
     *  colour mix. */
    private static final java.util.Map<String, Object[]> POTIONS = java.util.Map.ofEntries(
            java.util.Map.entry("night_vision", new Object[]{"night_vision", 1}),
            java.util.Map.entry("invisibility", new Object[]{"invisibility", 1}),
            java.util.Map.entry("leaping", new Object[]{"jump_boost", 1}),
            java.util.Map.entry("fire_resistance", new Object[]{"fire_resistance", 1}),
            java.util.Map.entry("swiftness", new Object[]{"speed", 1}),
            java.util.Map.entry("slowness", new Object[]{"slowness", 1}),
            java.util.Map.entry("turtle_master", new Object[]{"slowness", 4, "resistance", 3}),
            java.util.Map.entry("water_breathing", new Object[]{"water_breathing", 1}),
            java.util.Map.entry("healing", new Object[]{"instant_health", 1}),
            java.util.Map.entry("harming", new Object[]{"instant_damage", 1}),
            java.util.Map.entry("poison", new Object[]{"poison", 1}),
            java.util.Map.entry("regeneration", new Object[]{"regeneration", 1}),
            java.util.Map.entry("strength", new Object[]{"strength", 1}),
            java.util.Map.entry("weakness", new Object[]{"weakness", 1}),
            java.util.Map.entry("luck", new Object[]{"luck", 1}),
            java.util.Map.entry("slow_falling", new Object[]{"slow_falling", 1}),
            java.util.Map.entry("wind_charged", new Object[]{"wind_charged", 1}),
            java.util.Map.entry("weaving", new Object[]{"weaving", 1}),
            java.util.Map.entry("oozing", new Object[]{"oozing", 1}),
            java.util.Map.entry("infested", new Object[]{"infested", 1})
    );
}
