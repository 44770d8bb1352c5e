/*
 * Registers render styles for villagers, illagers and related mobs into the shared id-to-style
 * map, where each style turns a Mob and a Kit into a Look. Villagers and zombie villagers share
 * villager, which stacks a base skin, a biome type layer, a profession layer and a level badge in
 * that draw order. The hat metadata read by hat decides whether the type layer uses a hatless
 * model. Zombie villagers then add armour, zombie arms and held items. Illagers hide their
 * separate arms through crossed, and the pillager poses them instead when it holds something.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;

import java.util.Map;

/** The villager family: biome type, profession and level read from the villager's VillagerData. */
final class VillagerMobs {

    /** Level badge textures for levels 1-5. */
    private static final String[] LEVELS = {"stone", "iron", "gold", "emerald", "diamond"};

    private VillagerMobs() {}

    /**
     * Keys are entity ids, and a later put with the same key replaces an earlier style.
     */
    static void register(Map<String, MobStyle> styles) {
        styles.put("villager", (mob, kit) ->
                villager(mob, kit, "villager").attach(Carried.crossedArms(mob.equipment("mainhand"))));
        styles.put("zombie_villager", (mob, kit) -> {
            Look look = villager(mob, kit, "zombie_villager");
            // The armour model name is the body model with its #main part stripped.
            Equipment.armor(look, kit, mob, look.mainModel().replace("#main", ""), mob.baby());
            HumanoidMobs.zombieArms(look);
            return look.attach(Carried.hands(mob, mob.baby()));
        });
        styles.put("wandering_trader", (mob, kit) ->
                Look.of("wandering_trader#main", "entity/wandering_trader/wandering_trader")
                    .attach(Carried.crossedArms(mob.equipment("mainhand"))));
        styles.put("vindicator", (mob, kit) ->
                crossed(Look.of("vindicator#main", "entity/illager/vindicator")));
        styles.put("evoker", (mob, kit) ->
                crossed(Look.of("evoker#main", "entity/illager/evoker")));
        styles.put("illusioner", (mob, kit) ->
                crossed(Look.of("illusioner#main", "entity/illager/illusioner")));
        styles.put("pillager", VillagerMobs::pillager);
        styles.put("witch", (mob, kit) -> Look.of("witch#main", "entity/witch/witch"));
        styles.put("ravager", (mob, kit) -> Look.of("ravager#main", "entity/illager/ravager"));
        styles.put("vex", (mob, kit) ->
                Look.of("vex#main", "entity/illager/vex").attach(Carried.hands(mob, false)));
    }

    static Look villager(Mob mob, Kit kit, String path) {
        // A baby falls back to the adult model, texture and type folder when the pack has no _baby
        // model, and then also gets profession layers, because the profession check below uses
        // this flag rather than mob.baby().
        boolean baby = mob.baby() && kit.models().has(path + "_baby#main");
        String model = baby ? path + "_baby" : path;
        // Babies use their own model and base texture when the resource pack provides one.
        Look look = Look.of(model + "#main", "entity/" + path + "/" + path + (baby ? "_baby" : ""));
        // The third argument of each read is the value used when the key is absent.
        JsonObject data = Json.object(mob.nbt(), "VillagerData");
        String type = Json.id(data, "type", "plains");
        String profession = Json.id(data, "profession", "none");
        int level = Json.integer(data, "level", 1);

        // The type's hat is shown only when the profession's hat leaves room for it.
        String typeHat = hat(kit, path, "type", type);
        String professionHat = hat(kit, path, "profession", profession);
        // For example, profession hat partial with type hat full hides the type hat, partial with
        // none keeps it, and a full profession hat always hides it.
        boolean hatVisible = professionHat.equals("none")
                || (professionHat.equals("partial") && !typeHat.equals("full"));
        // When hidden, the type layer is drawn with a name chosen by kit.model between the _no_hat
        // model and the plain one. #main is stripped here and added back on the next line.
        String typeModel = hatVisible ? model : kit.model(model + "_no_hat#main", model + "#main").replace("#main", "");
        look.draw(typeModel + "#main", "entity/" + path + "/" + (baby ? "baby" : "type") + "/" + type);

        if (!profession.equals("none") && !baby) {
            look.draw(model + "#main", "entity/" + path + "/profession/" + profession);
            if (!profession.equals("nitwit")) {
                // The level is clamped to 1..5 before indexing, so level 0 shows stone, 3 shows
                // gold and 9 shows diamond.
                int badge = Math.max(1, Math.min(LEVELS.length, level));
                look.draw(model + "#main", "entity/" + path + "/profession_level/" + LEVELS[badge - 1]);
            }
        }
        return look;
    }

    /** Reads the hat kind from the texture's metadata; missing metadata means {@code none}. */
    static String hat(Kit kit, String path, String kind, String key) {
        return kit.asset("textures/entity/" + path + "/" + kind + "/" + key + ".png.mcmeta")
                .map(o -> Json.object(o, "villager"))
                .map(v -> Json.string(v, "hat", "none"))
                .orElse("none");
    }

    private static Look crossed(Look look) {
        // Hides the separate arm parts.
        look.posing.hide("left_arm", "right_arm");
        return look;
    }

    /** An empty-handed pillager crosses its arms; one holding a crossbow aims it along its pitch. */
    private static Look pillager(Mob mob, Kit kit) {
        Look look = Look.of("pillager#main", "entity/illager/pillager");
        String main = mob.equipmentId("mainhand");
        // A null id means the main hand is empty.
        if (main == null) {
            return crossed(look);
        }
        // Holding anything hides the arms part so the separate arms show. Only a crossbow sets
        // their angles.
        look.posing.hide("arms");
        if ("crossbow".equals(main)) {
            float pitch = (float) Math.toRadians(mob.entity().pitch());
            // -1.5707964 is -π/2 in float, raising the arm level to the front, and the head pitch
            // tilts it further, so a 30° pitch adds about 0.52 radians.
            look.posing.set("right_arm", -1.5707964f + pitch + 0.1f, -0.3f, 0f);
            look.posing.set("left_arm", -1.5f + pitch, 0.6f, 0f);
        }
        return look.attach(Carried.hands(mob, false));
    }
}
