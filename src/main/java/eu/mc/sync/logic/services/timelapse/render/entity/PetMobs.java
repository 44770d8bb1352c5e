/*
 * Registers render styles for pets, insects and small creatures into a map keyed by entity id.
 * Variant mobs resolve their textures in one of two ways: by indexing a fixed name array with the
 * Variant tag, or by loading a per-type variant JSON file through the kit, with a fallback at
 * every step. Tame cats and wolves get a collar tinted by their CollarColor. Several styles share
 * FarmMobs.adultOrBaby to choose between the adult and baby models.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.item.DisplayContext;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.special.Dye;

import java.util.Map;

/**
 * Variant mobs: tame pets, insects and small creatures.
 */
final class PetMobs {
    private PetMobs() {}

    /** Parrot variants by id. */
    private static final String[] PARROTS = {"red_blue", "blue", "green", "yellow_blue", "grey"};
    /** Axolotl variants by id. */
    private static final String[] AXOLOTLS = {"lucy", "wild", "gold", "cyan", "blue"};
    /**
     * The dye id used for the collar when a tame mob has no CollarColor tag.
     */
    private static final int RED = 14;

    static void register(Map<String, MobStyle> styles) {
        styles.put("cat", PetMobs::cat);
        styles.put("ocelot", (mob, kit) -> FarmMobs.adultOrBaby(mob, kit, "ocelot", "entity/cat/ocelot"));
        styles.put("wolf", PetMobs::wolf);
        styles.put("fox", PetMobs::fox);
        styles.put("parrot", (mob, kit) -> Look.of("parrot#main",
                "entity/parrot/parrot_" + indexed(PARROTS, mob.integer("Variant", 0))));
        styles.put("frog", (mob, kit) -> Look.of("frog#main", variantTexture(mob, kit, "frog", false)));
        styles.put("tadpole", (mob, kit) -> Look.of("tadpole#main", "entity/tadpole/tadpole"));
        styles.put("axolotl", (mob, kit) -> FarmMobs.adultOrBaby(mob, kit, "axolotl",
                "entity/axolotl/axolotl_" + indexed(AXOLOTLS, mob.integer("Variant", 0))));
        styles.put("bee", PetMobs::bee);
        styles.put("allay", (mob, kit) -> Look.of("allay#main", "entity/allay/allay")
                .attach(Carried.hands(mob, false)));
        styles.put("bat", (mob, kit) -> Look.of("bat#main", "entity/bat/bat"));
    }

    static String indexed(String[] names, int index) {
        // Out-of-range indices, negative or too large, fall back to the first name: parrot Variant
        // 7 gives red_blue.
        return index < 0 || index >= names.length ? names[0] : names[index];
    }

    /**
     * The texture of a variant mob from its variant data
     * ({@code <type>_variant/<name>.json}), falling back to a
     * default variant per type.
     */
    static String variantTexture(Mob mob, Kit kit, String type, boolean baby) {
        JsonObject variant = variant(mob, kit, type);
        // An empty variant object yields the empty default here. A baby uses baby_asset_id when it
        // is present, otherwise the adult id.
        String adult = Json.id(variant, "asset_id", "");
        return baby ? Json.id(variant, "baby_asset_id", adult) : adult;
    }

    private static JsonObject variant(Mob mob, Kit kit, String type) {
        // The fallback variant is black for cats, pale for wolves and temperate for every other
        // type, frogs included.
        String fallback = switch (type) {
            case "cat" -> "black";
            case "wolf" -> "pale";
            default -> "temperate";
        };
        // The lookup tries the mob's own variant file, then the fallback file, and finally an
        // empty object, so callers always get an object to read defaults from.
        return kit.data(type + "_variant/" + mob.id("variant", fallback) + ".json")
                .or(() -> kit.data(type + "_variant/" + fallback + ".json"))
                .orElseGet(JsonObject::new);
    }

    /**
     * A cat with, when tame, the collar tinted in its color.
     */
    private static Look cat(Mob mob, Kit kit) {
        // The baby model is used only when the kit has one; otherwise a baby is drawn with the
        // adult model and texture.
        boolean baby = mob.baby() && kit.models().has("cat_baby#main");
        Look look = Look.of(baby ? "cat_baby#main" : "cat#main", variantTexture(mob, kit, "cat", baby));
        if (mob.tame())
            look.tinted(baby ? "cat_baby#collar" : "cat#collar",
                    baby ? "entity/cat/cat_collar_baby" : "entity/cat/cat_collar",
                    Dye.byId(mob.integer("CollarColor", RED), Dye.WHITE).diffuse);
        return look;
    }

    /**
     * A wolf with the variant's tame/wild texture, the collar
     * overlay and the raised tail when tame, plus the body armor
     * on adults.
     */
    private static Look wolf(Mob mob, Kit kit) {
        boolean baby = mob.baby() && kit.models().has("wolf_baby#main");
        JsonObject variant = variant(mob, kit, "wolf");
        // Textures come from the variant's baby_assets or assets object, keyed by tame or wild,
        // and default to entity/wolf/wolf.
        JsonObject assets = Json.object(variant, baby ? "baby_assets" : "assets");
        String texture = Json.id(assets, mob.tame() ? "tame" : "wild", "entity/wolf/wolf");
        Look look = Look.of(baby ? "wolf_baby#main" : "wolf#main", texture);
        if (mob.tame())
            look.tinted(baby ? "wolf_baby#main" : "wolf#main",
                    baby ? "entity/wolf/wolf_collar_baby" : "entity/wolf/wolf_collar",
                    Dye.byId(mob.integer("CollarColor", RED), Dye.WHITE).diffuse);
        // The tail is raised to a fixed angle only for tame wolves.
        if (mob.tame()) look.posing.set("tail", 1.727876f, 0, 0);
        // Body armor is drawn only on adults, through the wolf armor model.
        if (!baby) Equipment.draw(look, kit, mob.equipment("body"), "body", "wolf_body", "wolf_armor#main");
        return look;
    }

    /** A fox in its red/snow fur, with the sleep texture when
     *  sleeping; the held item follows the head. */
    private static Look fox(Mob mob, Kit kit) {
        // Only Type snow selects the snow fur; any other value, or no value, gives the red fur.
        String type = mob.string("Type", "red").equals("snow") ? "fox_snow" : "fox";
        boolean sleeping = mob.flag("Sleeping");
        Look look = FarmMobs.adultOrBaby(mob, kit, "fox", "entity/fox/" + type + (sleeping ? "_sleep" : ""));
        ItemStack item = mob.equipment("mainhand");
        boolean baby = mob.baby(); // the fox item transform is anchored deeper for the baby
        return look.attach((parts, held) -> {
            // Nothing is drawn without a main-hand item or without a head part pose.
            if (item == null) return;
            PoseStack head = parts.get("head");
            if (head == null) return;
            // The offset and the quarter turn about x are applied to head.copy(), placing the item
            // relative to the head in ground display.
            PoseStack pose = head.copy();
            if (baby) pose.translate(0.06f, 0.26f, -0.5f);
            else pose.translate(0.06f, 0.27f, -0.5f);
            pose.rotateXDegrees(90);
            held.item(item, DisplayContext.GROUND, pose);
        });
    }

    /**
     * A bee with the matching texture (angry/nectar); the stinger is
     * hidden after a sting.
     */
    private static Look bee(Mob mob, Kit kit) {
        // A bee counts as angry with a positive AngerTime or any angry_at tag; an angry bee that
        // also has nectar reads bee_angry_nectar.
        boolean angry = mob.integer("AngerTime", 0) > 0 || mob.nbt().has("angry_at");
        String name = "bee" + (angry ? "_angry" : "") + (mob.flag("HasNectar") ? "_nectar" : "");
        Look look = FarmMobs.adultOrBaby(mob, kit, "bee", "entity/bee/" + name);
        // After a sting, the stinger part is hidden.
        if (mob.flag("HasStung"))
            look.posing.hide("stinger");
        return look;
    }

}
