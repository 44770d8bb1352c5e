/*
 * Builds looks for the horse family and llamas. Horses take coat and marking textures from a
 * packed variant number, while donkeys, mules and undead horses use the shared adult-or-baby
 * lookup. All of them pass through tack, which names the pitch head part and adds armour and
 * saddle on adults only. Llamas instead draw a carpet, or the trader decor, as a body layer.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;

import java.util.Map;

/**
 * Horses, donkeys, mules and llamas, with their undead and trader variants.
 */
final class EquineMobs {

    private static final String[] COATS = {"white", "creamy", "chestnut", "brown", "black", "gray", "darkbrown"};
    private static final String[] MARKINGS = {null, "white", "whitefield", "whitedots", "blackdots"};
    private static final String[] LLAMAS = {"creamy", "white", "brown", "gray"};

    private EquineMobs() {
    }

    static void register(Map<String, MobStyle> styles) {
        styles.put("horse", EquineMobs::horse);
        styles.put("donkey", (mob, kit) -> chested(mob, kit, "donkey"));
        styles.put("mule", (mob, kit) -> chested(mob, kit, "mule"));
        styles.put("skeleton_horse", (mob, kit) -> undead(mob, kit, "skeleton_horse", "horse_skeleton"));
        styles.put("zombie_horse", (mob, kit) -> undead(mob, kit, "zombie_horse", "horse_zombie"));
        styles.put("llama", (mob, kit) -> llama(mob, kit, "llama"));
        styles.put("trader_llama", (mob, kit) -> llama(mob, kit, "trader_llama"));
    }

    /**
     * The low byte picks the coat through PetMobs.indexed and the next byte the marking: 0x0203
     * gives coat index 3 with whitefield markings, while marking 0 or 5 and above gives null,
     * meaning no overlay pass. A baby adds _baby to both paths.
     */
    static String[] horseTextures(int variant, boolean baby) {
        String suffix = baby ? "_baby" : "";
        String coat = PetMobs.indexed(COATS, variant & 0xFF);
        int marking = (variant >> 8) & 0xFF;
        String markings = marking > 0 && marking < MARKINGS.length
                ? "entity/horse/horse_markings_" + MARKINGS[marking] + suffix
                : null;
        return new String[]{"entity/horse/horse_" + coat + suffix, markings};
    }

    private static Look horse(Mob mob, Kit kit) {
        // A baby gets baby model and textures only when that model exists; otherwise it is drawn
        // as an adult.
        boolean baby = mob.baby() && kit.models().has("horse_baby#main");
        String model = baby ? "horse_baby#main" : "horse#main";
        String[] textures = horseTextures(mob.integer("Variant", 0), baby);
        Look look = Look.of(model, textures[0]);
        if (textures[1] != null) {
            look.draw(model, textures[1]);
        }
        return tack(look, mob, kit, "horse", "horse_armor#main");
    }

    private static Look chested(Mob mob, Kit kit, String type) {
        Look look = FarmMobs.adultOrBaby(mob, kit, type, "entity/horse/" + type);
        // Chests show only on an adult with the ChestedHorse flag; every other case hides both
        // chest parts.
        if (!mob.flag("ChestedHorse") || mob.baby()) {
            look.posing.hide("left_chest", "right_chest");
        }
        // Donkeys and mules pass no armour model, so they never draw body armour.
        return tack(look, mob, kit, type, null);
    }

    private static Look undead(Mob mob, Kit kit, String type, String texture) {
        Look look = FarmMobs.adultOrBaby(mob, kit, type, "entity/horse/" + texture);
        return tack(look, mob, kit, type, "undead_horse_armor#main");
    }

    private static Look tack(Look look, Mob mob, Kit kit, String type, String armorModel) {
        look.head = "head_parts";
        // Babies return before any equipment, so they get neither armour nor saddle, whatever they
        // wear.
        if (mob.baby()) {
            return look;
        }
        if (armorModel != null) {
            Equipment.draw(look, kit, mob.equipment("body"), "body", "horse_body", armorModel);
        }
        Equipment.draw(look, kit, mob.equipment("saddle"), "saddle", type + "_saddle", type + "#saddle");
        return look;
    }

    private static Look llama(Mob mob, Kit kit, String type) {
        // Unlike chested, the baby flag here also requires the baby model, so a baby without one
        // takes the adult model, texture and decor, and keeps chests when flagged.
        boolean baby = mob.baby() && kit.models().has(type + "_baby#main");
        String coat = "entity/llama/llama_" + PetMobs.indexed(LLAMAS, mob.integer("Variant", 0)) + (baby ? "_baby" : "");
        Look look = Look.of(baby ? type + "_baby#main" : type + "#main", coat);
        if (!mob.flag("ChestedHorse") || baby) {
            look.posing.hide("left_chest", "right_chest");
        }
        String decor = baby ? "llama_baby#decor" : "llama#decor";
        ItemStack carpet = mob.equipment("body");
        // A trader llama with an empty body slot gets a built stack whose equippable component
        // names the trader llama asset, so its decor goes through the same Equipment.draw path as
        // a carpet.
        if (carpet == null && type.equals("trader_llama")) {
            JsonObject equippable = new JsonObject();
            equippable.addProperty("asset_id", "minecraft:trader_llama" + (baby ? "_baby" : ""));
            JsonObject components = new JsonObject();
            components.add("minecraft:equippable", equippable);
            carpet = new ItemStack("minecraft:trader_llama", 1, components);
        }
        Equipment.draw(look, kit, carpet, "body", "llama_body", decor);
        return look;
    }
}
