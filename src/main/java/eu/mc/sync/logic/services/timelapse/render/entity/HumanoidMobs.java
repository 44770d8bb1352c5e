/*
 * Registers one MobStyle per humanoid mob type, keyed by type name, and builds each Look from the
 * shared armed biped base. Zombie-like styles then raise both arms through zombieArms. Stray,
 * bogged and drowned insert an outer overlay draw right after the main body draw. Only the zombie
 * family and piglin may switch to a baby model.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;

import java.util.Map;

/** The zombies, skeletons and the piglin family. */
final class HumanoidMobs {

    private static final float ZOMBIE_ARM_PITCH = -1.3962634F;

    private HumanoidMobs() {}

    static void register(Map<String, MobStyle> styles) {
        // Each entry is a lambda, so nothing is built until a style is called for a mob.
        styles.put("zombie", (mob, kit) -> zombie(mob, kit, "zombie", "entity/zombie/zombie"));
        styles.put("husk", (mob, kit) -> zombie(mob, kit, "husk", "entity/zombie/husk"));
        styles.put("drowned", (mob, kit) -> {
            Look look = zombie(mob, kit, "drowned", "entity/zombie/drowned");
            // Baby detection reads the chosen model rather than the mob, so a baby whose
            // drowned_baby model is missing still gets the adult overlay.
            boolean baby = look.mainModel().startsWith("drowned_baby");
            // Index 1 puts the overlay straight after the body draw at index 0, ahead of anything
            // armed appended later.
            look.draws.add(1, new Look.Draw(baby ? "drowned_baby#outer" : "drowned#outer",
                    baby ? "entity/zombie/drowned_outer_layer_baby" : "entity/zombie/drowned_outer_layer",
                    Layer.CUTOUT, 0xFFFFFF, 0));
            return look;
        });
        styles.put("zombified_piglin", (mob, kit) -> zombie(mob, kit, "zombified_piglin", "entity/piglin/zombified_piglin"));
        styles.put("giant", (mob, kit) -> {
            // Giant reuses the zombie texture with its own model and never takes a baby model, so
            // it calls armed directly before raising the arms.
            Look look = armed(mob, kit, "giant", "entity/zombie/zombie", false);
            zombieArms(look);
            return look;
        });
        styles.put("skeleton", (mob, kit) -> armed(mob, kit, "skeleton", "entity/skeleton/skeleton", false));
        styles.put("wither_skeleton", (mob, kit) -> armed(mob, kit, "wither_skeleton", "entity/skeleton/wither_skeleton", false));
        styles.put("parched", (mob, kit) -> armed(mob, kit, "parched", "entity/skeleton/parched", false));
        styles.put("stray", (mob, kit) -> clothed(mob, kit, "stray", "entity/skeleton/stray_overlay"));
        styles.put("bogged", (mob, kit) -> clothed(mob, kit, "bogged", "entity/skeleton/bogged_overlay"));
        styles.put("piglin", (mob, kit) -> armed(mob, kit, "piglin", "entity/piglin/piglin", true));
        styles.put("piglin_brute", (mob, kit) -> armed(mob, kit, "piglin_brute", "entity/piglin/piglin_brute", false));
    }

    /**
     * The biped base: its armour, the items in its hands and the item on its head. The baby model is
     * used only when {@code babyModels} is set, the mob is a baby and the model exists.
     */
    static Look armed(Mob mob, Kit kit, String type, String texture, boolean babyModels) {
        // For example, a baby piglin with a piglin_baby#main model gets model piglin_baby and
        // texture entity/piglin/piglin_baby. Without that model, both fall back to the adult
        // names.
        boolean baby = babyModels && mob.baby() && kit.models().has(type + "_baby#main");
        String model = baby ? type + "_baby" : type;
        Look look = Look.of(model + "#main", baby ? texture + "_baby" : texture);
        Equipment.armor(look, kit, mob, model, baby);
        look.attach(Carried.hands(mob, baby));
        look.attach(Carried.head(mob, "head"));
        return look;
    }

    private static Look zombie(Mob mob, Kit kit, String type, String texture) {
        Look look = armed(mob, kit, type, texture, true);
        zombieArms(look);
        return look;
    }

    static void zombieArms(Look look) {
        // Both arms get the same pitch with opposite small yaws, mirroring the pose left to right.
        look.posing.set("right_arm", ZOMBIE_ARM_PITCH, -0.1F, 0f);
        look.posing.set("left_arm", ZOMBIE_ARM_PITCH, 0.1F, 0f);
    }

    private static Look clothed(Mob mob, Kit kit, String type, String overlay) {
        Look look = armed(mob, kit, type, "entity/skeleton/" + type, false);
        look.draws.add(1, new Look.Draw(type + "#outer", overlay, Layer.CUTOUT, 0xFFFFFF, 0));
        return look;
    }
}
