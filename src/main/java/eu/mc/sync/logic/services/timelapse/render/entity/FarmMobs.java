/*
 * Registers looks for farm and similar animals. Most go through adultOrBaby, which picks the baby
 * model only when it exists, while cows, pigs and chickens read a climate variant data file
 * instead. Per-animal data then hides parts, swaps textures or adds passes: wool tinting, saddles,
 * mushroom blocks placed by an attachment, and gene or type driven textures.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.special.Dye;

import java.util.Map;

/**
 * The farm animal catalogue: livestock, their variant textures, and those
 * animals whose looks depend on per-animal data: panda genes, rabbit types,
 * mooshroom mushrooms, the jeb_ sheep's rainbow.
 */
final class FarmMobs {

    private static final String[] RABBITS = {"brown", "white", "black", "white_splotched", "gold", "salt"};
    private static final String[] PANDA_GENES = {"normal", "lazy", "worried", "playful", "brown", "weak", "aggressive"};

    private FarmMobs() {
    }

    static void register(Map<String, MobStyle> styles) {
        styles.put("cow", (mob, kit) -> climate(mob, kit, "cow"));
        styles.put("pig", (mob, kit) -> saddled(climate(mob, kit, "pig"), mob, kit, "pig"));
        styles.put("chicken", (mob, kit) -> climate(mob, kit, "chicken"));
        styles.put("mooshroom", FarmMobs::mooshroom);
        styles.put("sheep", FarmMobs::sheep);
        styles.put("goat", FarmMobs::goat);
        styles.put("rabbit", FarmMobs::rabbit);
        styles.put("turtle", (mob, kit) -> {
            Look look = adultOrBaby(mob, kit, "turtle", "entity/turtle/turtle");
            // The egg belly shows only on an adult carrying an egg.
            if (!mob.flag("has_egg") || mob.baby()) {
                look.posing.hide("egg_belly");
            }
            return look;
        });
        styles.put("armadillo", (mob, kit) -> {
            Look look = adultOrBaby(mob, kit, "armadillo", "entity/armadillo/armadillo");
            // An idle armadillo hides the cube part; any other state hides the head, legs and
            // tail, leaving the cube.
            if (mob.string("state", "idle").equals("idle")) {
                look.posing.hide("cube");
            } else {
                look.posing.hide("head", "left_front_leg", "right_front_leg", "left_hind_leg", "right_hind_leg", "tail");
            }
            return look;
        });
        styles.put("sniffer", (mob, kit) -> mob.baby()
                ? Look.of(kit.model("sniffer_baby", "sniffer") + "#main", "entity/sniffer/snifflet")
                : Look.of("sniffer#main", "entity/sniffer/sniffer"));
        styles.put("camel", (mob, kit) -> saddled(adultOrBaby(mob, kit, "camel", "entity/camel/camel"),
                mob, kit, "camel"));
        styles.put("camel_husk", (mob, kit) -> {
            // Always the adult camel model with the husk texture, and the saddle is drawn
            // regardless of age, unlike saddled.
            Look look = Look.of("camel#main", "entity/camel/camel_husk");
            Equipment.draw(look, kit, mob.equipment("saddle"), "saddle", "camel_husk_saddle", "camel_husk#saddle");
            return look;
        });
        // This texture may already end in _baby, which adultOrBaby keeps as is rather than
        // appending the suffix twice.
        styles.put("polar_bear", (mob, kit) -> adultOrBaby(mob, kit, "polar_bear",
                mob.baby() ? "entity/bear/polarbear_baby" : "entity/bear/polarbear"));
        styles.put("panda", FarmMobs::panda);
        styles.put("hoglin", (mob, kit) -> adultOrBaby(mob, kit, "hoglin", "entity/hoglin/hoglin"));
        styles.put("zoglin", (mob, kit) -> adultOrBaby(mob, kit, "zoglin", "entity/hoglin/zoglin"));
        styles.put("strider", (mob, kit) -> {
            String texture = "entity/strider/strider" + (mob.flag("suffocating") ? "_cold" : "");
            return saddled(adultOrBaby(mob, kit, "strider", texture), mob, kit, "strider");
        });
    }

    /**
     * The baby model with its baby colour map when one exists, else the
     * adult with the adult texture.
     */
    static Look adultOrBaby(Mob mob, Kit kit, String type, String texture) {
        // Babies without a baby model get the adult model with the texture as given. The suffix is
        // added only when missing: entity/turtle/turtle becomes entity/turtle/turtle_baby.
        if (mob.baby() && kit.models().has(type + "_baby#main")) {
            String baby = texture.endsWith("_baby") ? texture : texture + "_baby";
            return Look.of(type + "_baby#main", baby);
        }
        return Look.of(type + "#main", texture);
    }

    /**
     * The climate-variant family: the animal's variant entry chooses the
     * model kind and textures, falling back to the temperate entry.
     */
    static Look climate(Mob mob, Kit kit, String type) {
        // Tries the entity's variant file, then temperate.json, then an empty object, so every
        // field read below can fall back to its default.
        String id = mob.id("variant", "temperate");
        JsonObject variant = kit.data(type + "_variant/" + id + ".json")
                .or(() -> kit.data(type + "_variant/temperate.json")).orElseGet(JsonObject::new);
        String adultTexture = Json.id(variant, "asset_id", "entity/" + type + "/" + type + "_temperate");
        String kind = Json.string(variant, "model", "normal");
        // A model value other than normal prefixes the type: a cow with model cold asks for
        // cold_cow#main, with cow#main as the fallback argument.
        String adultModel = kind.equals("normal") ? type : kind + "_" + type;
        if (mob.baby()) {
            String texture = Json.id(variant, "baby_asset_id", adultTexture + "_baby");
            String model = kit.model(adultModel + "_baby#main", type + "_baby#main");
            return Look.of(model, texture);
        }
        return Look.of(kit.model(adultModel + "#main", type + "#main"), adultTexture);
    }

    /**
     * Draws the worn saddle on adults.
     */
    static Look saddled(Look look, Mob mob, Kit kit, String type) {
        if (!mob.baby()) {
            Equipment.draw(look, kit, mob.equipment("saddle"), "saddle", type + "_saddle", type + "#saddle");
        }
        return look;
    }

    private static Look mooshroom(Mob mob, Kit kit) {
        // Any Type other than brown is drawn as red.
        String type = mob.string("Type", "red").equals("brown") ? "brown" : "red";
        Look look = adultOrBaby(mob, kit, "mooshroom", "entity/cow/mooshroom_" + type);
        if (mob.baby()) {
            return look;
        }
        String block = "minecraft:" + type + "_mushroom";
        // Adults get three mushroom blocks from one attachment: two placed from the whole-model
        // pose on the back, one from the head part's pose.
        return look.attach((parts, held) -> {
            PoseStack back = Carried.at(parts, Carried.MODEL_SPACE);
            back.translate(0.2F, -0.35F, 0.5F);
            back.rotateYDegrees(-48.0);
            // Scaling by -1 on X and Y cancels the mirror draw applied to the model-space pose
            // before the block is placed.
            back.scale(-1.0F, -1.0F, 1.0F);
            back.translate(-0.5F, -0.5F, -0.5F);
            held.block(block, back);
            PoseStack second = Carried.at(parts, Carried.MODEL_SPACE);
            second.translate(0.2F, -0.35F, 0.5F);
            second.rotateYDegrees(42.0);
            second.translate(0.1F, 0.0F, -0.6F);
            second.rotateYDegrees(-48.0);
            second.scale(-1.0F, -1.0F, 1.0F);
            second.translate(-0.5F, -0.5F, -0.5F);
            held.block(block, second);
            PoseStack head = Carried.at(parts, "head");
            head.translate(0.0F, -0.7F, -0.2F);
            head.rotateYDegrees(-78.0);
            head.scale(-1.0F, -1.0F, 1.0F);
            head.translate(-0.5F, -0.5F, -0.5F);
            held.block(block, head);
        });
    }

    private static Look sheep(Mob mob, Kit kit) {
        boolean baby = mob.baby();
        Look look = adultOrBaby(mob, kit, "sheep", "entity/sheep/sheep");
        boolean jeb = mob.nameEffect().equals("jeb_");
        // The jeb_ name effect replaces the dye colour with the rainbow colour for the current
        // tick; otherwise Color picks the dye, defaulting to white.
        int wool = jeb ? jebWool(mob.tick())
                : Dye.byId(mob.integer("Color", 0), Dye.WHITE).wool();
        boolean white = !jeb && mob.integer("Color", 0) == 0;
        // The undercoat pass is only for adult, non-white sheep; the outer wool pass is skipped
        // once the sheep is sheared.
        if (!baby && !white) {
            look.tinted("sheep#wool_undercoat", "entity/sheep/sheep_wool_undercoat", wool);
        }
        boolean babyModel = baby && kit.models().has("sheep_baby#main");
        if (!mob.flag("Sheared")) {
            look.tinted(babyModel ? "sheep_baby#wool" : "sheep#wool",
                    babyModel ? "entity/sheep/sheep_wool_baby" : "entity/sheep/sheep_wool", wool);
        }
        return look;
    }

    /**
     * The jeb_ sheep's wool rainbow: a sixteen-colour cycle of 25 ticks per
     * colour, interpolating between the dye wool colours.
     */
    static int jebWool(long tick) {
        // Example: tick 60 gives step 2 and t 0.4, so each channel lies 40 percent of the way from
        // dye 2's wool colour to dye 3's; at step 15 the next colour wraps to dye 0.
        int step = (int) Math.floorMod(tick / 25L, 16L);
        float t = Math.floorMod(tick, 25L) / 25.0F;
        int from = Dye.byId(step, Dye.WHITE).wool();
        int to = Dye.byId((step + 1) % 16, Dye.WHITE).wool();
        int rgb = 0;
        // Blends each 8-bit channel separately, red at shift 16 down to blue at 0, rounding each
        // result; bits above the three channels are dropped.
        for (int shift = 16; shift >= 0; shift -= 8) {
            float fromChannel = (from >> shift) & 0xFF;
            float toChannel = (to >> shift) & 0xFF;
            rgb |= Math.round(fromChannel + (toChannel - fromChannel) * t) << shift;
        }
        return rgb;
    }

    private static Look goat(Mob mob, Kit kit) {
        Look look = adultOrBaby(mob, kit, "goat", "entity/goat/goat");
        // A horn is hidden only when its key is present and false; data without the key keeps both
        // horns.
        if (mob.nbt().has("HasLeftHorn") && !mob.flag("HasLeftHorn")) {
            look.posing.hide("left_horn");
        }
        if (mob.nbt().has("HasRightHorn") && !mob.flag("HasRightHorn")) {
            look.posing.hide("right_horn");
        }
        return look;
    }

    private static Look rabbit(Mob mob, Kit kit) {
        int type = mob.integer("RabbitType", 0);
        // The toast name effect wins over the type, type 99 maps to caerbannog, and any other
        // value outside the table falls back to brown.
        String name = mob.nameEffect().equals("toast") ? "toast"
                : type == 99 ? "caerbannog"
                : type >= 0 && type < RABBITS.length ? RABBITS[type] : "brown";
        return adultOrBaby(mob, kit, "rabbit", "entity/rabbit/rabbit_" + name);
    }

    /**
     * The drawn gene: other main genes always show, the recessive brown and
     * weak ones only when the hidden gene matches.
     */
    static String pandaGene(String main, String hidden) {
        main = known(main);
        hidden = known(hidden);
        // Example: main brown with hidden normal draws normal, brown with brown draws brown, and
        // an unknown main gene first becomes normal.
        boolean recessive = main.equals("brown") || main.equals("weak");
        return recessive && !main.equals(hidden) ? "normal" : main;
    }

    /**
     * Maps any value not in PANDA_GENES, including null, to normal.
     */
    private static String known(String gene) {
        for (String candidate : PANDA_GENES) {
            if (candidate.equals(gene)) {
                return candidate;
            }
        }
        return "normal";
    }

    private static Look panda(Mob mob, Kit kit) {
        String gene = pandaGene(mob.string("MainGene", "normal"), mob.string("HiddenGene", "normal"));
        if (mob.baby()) {
            // Babies with a non-normal gene put the gene before panda_baby, while adults put it
            // after panda_.
            String texture = gene.equals("normal") ? "entity/panda/panda_baby" : "entity/panda/" + gene + "_panda_baby";
            return Look.of(kit.model("panda_baby#main", "panda#main"), texture);
        }
        return Look.of("panda#main", gene.equals("normal") ? "entity/panda/panda" : "entity/panda/panda_" + gene);
    }
}
