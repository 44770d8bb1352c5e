/*
 * Registers render styles for fish, squid, dolphins, guardians and nautiluses. Most map an id to
 * one model and one texture. Salmon and pufferfish pick the model from a size stored in the mob's
 * data. Tropical fish decode a packed variant integer into shape, pattern and two dye tints. Glow
 * squid rewrite the last field of their first draw. Nautiluses add saddle and body armour through
 * tacked. Several styles reuse FarmMobs.adultOrBaby for the adult or baby split.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.special.Dye;

import java.util.Arrays;
import java.util.Map;

/** Fish and the cephalopods. Most are a single untinted texture. */
final class WaterMobs {

    private static final String[] SALMON = {"small", "medium", "large"};
    private static final String[] PUFFS = {"small", "medium", "big"};

    private WaterMobs() {}

    static void register(Map<String, MobStyle> styles) {
        styles.put("cod", (mob, kit) -> Look.of("cod#main", "entity/fish/cod"));
        styles.put("salmon", (mob, kit) -> {
            // Medium and unknown sizes use the bare model.
            String size = mob.string("type", "medium");
            // For example, type large gives salmon_large#main, while medium or an unlisted value
            // such as huge gives salmon#main.
            String model = size.equals("medium") || !Arrays.asList(SALMON).contains(size)
                    ? "salmon#main" : "salmon_" + size + "#main";
            return Look.of(model, "entity/fish/salmon");
        });
        styles.put("pufferfish", (mob, kit) ->
                Look.of("pufferfish_" + PetMobs.indexed(PUFFS, mob.integer("PuffState", 0)) + "#main",
                        "entity/fish/pufferfish"));
        styles.put("tropical_fish", (mob, kit) -> tropicalFish(mob.integer("Variant", 0)));

        styles.put("squid", (mob, kit) -> FarmMobs.adultOrBaby(mob, kit, "squid", "entity/squid/squid"));
        styles.put("glow_squid", (mob, kit) -> {
            Look look = FarmMobs.adultOrBaby(mob, kit, "glow_squid", "entity/squid/glow_squid");
            // Full-bright unless the squid is still darkened.
            Look.Draw main = look.draws.get(0);
            look.draws.set(0, new Look.Draw(main.model(), main.texture(), main.layer(), main.tint(),
                    mob.integer("DarkTicksRemaining", 0) > 0 ? 0 : 15));
            return look;
        });
        styles.put("dolphin", (mob, kit) -> FarmMobs.adultOrBaby(mob, kit, "dolphin", "entity/dolphin/dolphin"));

        styles.put("guardian", (mob, kit) -> Look.of("guardian#main", "entity/guardian/guardian"));
        styles.put("elder_guardian", (mob, kit) ->
                Look.of("elder_guardian#main", "entity/guardian/guardian_elder"));

        styles.put("nautilus", (mob, kit) ->
                tacked(FarmMobs.adultOrBaby(mob, kit, "nautilus", "entity/nautilus/nautilus"), mob, kit));
        styles.put("zombie_nautilus", WaterMobs::zombieNautilus);
    }

    /** The low byte picks the shape, the next byte the pattern, the upper bytes the body and pattern colours. */
    static Look tropicalFish(int variant) {
        // For example, variant 0x0E050201 has low byte 1, giving the large shape with letter b.
        // Its pattern byte 2 selects tropical_b_pattern_3, the body dye id is 0x05 and the pattern
        // dye id is 0x0E.
        boolean large = (variant & 0xFF) == 1;
        // The masked byte is never negative, and the upper clamp caps it at 5, so pattern textures
        // run from _1 to _6.
        int pattern = Math.min(5, Math.max(0, (variant >> 8) & 0xFF));
        String shape = large ? "tropical_fish_large" : "tropical_fish_small";
        String letter = large ? "b" : "a";
        return new Look()
                .tinted(shape + "#main", "entity/fish/tropical_" + letter, dye(variant >> 16))
                .tinted(shape + "#pattern",
                        "entity/fish/tropical_" + letter + "_pattern_" + (pattern + 1), dye(variant >>> 24));
    }

    private static int dye(int id) {
        // Only the low byte is used, so the shifts above need no masking, and an unknown id gives
        // white.
        return Dye.byId(id & 0xFF, Dye.WHITE).diffuse;
    }

    /** Adults wear their body armour and saddle. */
    private static Look tacked(Look look, Mob mob, Kit kit) {
        // Babies get neither body armour nor saddle drawn.
        if (!mob.baby()) {
            Equipment.draw(look, kit, mob.equipment("body"), "body",
                    "nautilus_body", "nautilus_armor#main");
            Equipment.draw(look, kit, mob.equipment("saddle"), "saddle",
                    "nautilus_saddle", "nautilus#saddle");
        }
        return look;
    }

    /** The variant file gives the texture and, for warm variants, the coral model. */
    private static Look zombieNautilus(Mob mob, Kit kit) {
        // An unknown variant falls back to the temperate file, and if that is missing too, to an
        // empty object. Its defaults then give the zombie_nautilus texture and the normal model.
        JsonObject variant = kit.data("zombie_nautilus_variant/" + mob.id("variant", "temperate") + ".json")
                .or(() -> kit.data("zombie_nautilus_variant/temperate.json"))
                .orElseGet(JsonObject::new);
        String texture = Json.id(variant, "asset_id", "entity/nautilus/zombie_nautilus");
        String model = Json.string(variant, "model", "normal").equals("warm")
                ? "zombie_nautilus_coral#main" : "zombie_nautilus#main";
        return tacked(Look.of(model, texture), mob, kit);
    }
}
