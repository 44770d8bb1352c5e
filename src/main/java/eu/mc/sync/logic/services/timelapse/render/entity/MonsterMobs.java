/*
 * Registers render styles for hostile mobs, golems and bosses into a map keyed by entity id; each
 * style is a lambda or method that turns a mob and a kit into a Look. Every style starts from
 * Look.of with a model id and a texture. It then layers overlays (glowing, translucent, tinted or
 * drawn), poses parts, scales, attaches carried blocks or items, or adds a setup transform. Values
 * come from the mob's tags with defaults, so a mob missing a tag still yields a drawable look. The
 * cube and cushion builders are package-visible helpers kept alongside the registered styles.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonElement;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.object.BlockDrawer;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;
import eu.mc.sync.logic.services.timelapse.render.part.Posing;
import eu.mc.sync.logic.services.timelapse.render.special.Dye;

import java.util.Arrays;
import java.util.Map;

/**
 * Render styles of monsters, golems and bosses.
 */
final class MonsterMobs {
    private MonsterMobs() {}

    /**
     * Copper weathering states; the first one is the default and takes no suffix, and each of the
     * others selects a texture suffix.
     */
    private static final String[] COPPER = {"unaffected", "exposed", "weathered", "oxidized"};

    static void register(Map<String, MobStyle> styles) {
        styles.put("creeper", (mob, kit) -> {
            Look look = Look.of("creeper#main", "entity/creeper/creeper");
            // The armor overlay is added only for powered creepers and only if kit.faint yields a
            // texture. That texture is put into the look's textures under its own id before it is
            // drawn on the translucent layer.
            if (mob.flag("powered"))
                kit.faint("entity/creeper/creeper_armor", 0.35f).ifPresent(t -> {
                    look.textures.put(t.id(), t);
                    look.draw("creeper#armor", t.id(), Layer.TRANSLUCENT, 0xFFFFFF, 15);
                });
            return look;
        });
        styles.put("spider", (mob, kit) -> Look.of("spider#main", "entity/spider/spider")
                .glowing("spider#main", "entity/spider/spider_eyes"));
        styles.put("cave_spider", (mob, kit) -> Look.of("cave_spider#main", "entity/spider/cave_spider")
                .glowing("cave_spider#main", "entity/spider/spider_eyes"));
        styles.put("enderman", MonsterMobs::enderman);
        styles.put("endermite", (mob, kit) -> Look.of("endermite#main", "entity/endermite/endermite"));
        styles.put("silverfish", (mob, kit) -> Look.of("silverfish#main", "entity/silverfish/silverfish"));
        // The slime gets a translucent outer layer on the same texture and the downscale step in
        // cube; the magma cube gets neither.
        styles.put("slime", (mob, kit) -> cube(mob, Look.of("slime#main", "entity/slime/slime").translucent("slime#outer", "entity/slime/slime"), true));
        styles.put("magma_cube", (mob, kit) -> cube(mob, Look.of("magma_cube#main", "entity/slime/magmacube"), false));
        styles.put("sulfur_cube", MonsterMobs::sulfurCube);
        styles.put("blaze", (mob, kit) -> Look.of("blaze#main", "entity/blaze/blaze"));
        styles.put("ghast", (mob, kit) -> Look.of("ghast#main", "entity/ghast/ghast"));
        styles.put("happy_ghast", MonsterMobs::happyGhast);
        styles.put("phantom", (mob, kit) -> {
            // Size 0 gives scale 1, and Size 2 gives 1 + 0.3 = 1.3; the scale is chained before
            // the fixed translation.
            float scale = 1f + 0.15f * mob.integer("size", 0);
            return Look.of("phantom#main", "entity/phantom/phantom")
                    .glowing("phantom#main", "entity/phantom/phantom_eyes")
                    .scale(scale).translate(0, 1.3125f, 0.1875f);
        });
        styles.put("shulker", MonsterMobs::shulker);
        styles.put("breeze", (mob, kit) -> Look.of("breeze#main", "entity/breeze/breeze")
                .translucent("breeze#wind", "entity/breeze/breeze_wind")
                .glowing("breeze#eyes", "entity/breeze/breeze_eyes"));
        styles.put("warden", (mob, kit) -> Look.of("warden#main", "entity/warden/warden")
                .glowing("warden#bioluminescent", "entity/warden/warden_bioluminescent_layer"));
        styles.put("creaking", (mob, kit) -> Look.of("creaking#main", "entity/creaking/creaking"));
        styles.put("iron_golem", MonsterMobs::ironGolem);
        styles.put("snow_golem", MonsterMobs::snowGolem);
        styles.put("copper_golem", (mob, kit) -> {
            String state = mob.string("weather_state", "unaffected");
            // Unknown or default states give no suffix, so "exposed" reads copper_golem_exposed
            // while "unaffected" or an unlisted value reads copper_golem. The eye texture takes
            // the same suffix.
            String suffix = Arrays.asList(COPPER).contains(state) && !state.equals("unaffected") ? "_" + state : "";
            return Look.of("copper_golem#main", "entity/copper_golem/copper_golem" + suffix)
                    .glowing("copper_golem#eyes", "entity/copper_golem/copper_golem_eyes" + suffix)
                    .attach(Carried.hands(mob, false));
        });
        // Any positive Invul tag switches to the invulnerable texture; the wither is always drawn
        // at double scale.
        styles.put("wither", (mob, kit) -> Look
                .of("wither#main", mob.integer("Invul", 0) > 0
                        ? "entity/wither/wither_invulnerable" : "entity/wither/wither")
                .scale(2f).noHead());
        styles.put("ender_dragon", MonsterMobs::dragon);
    }

    /**
     * Size-dependent cube: the look is scaled by the size + 1.
     */
    static Look cube(Mob mob, Look look, boolean downscale) {
        // The Size tag is clamped at 0 and then offset by one: Size 1 scales by 2, and a missing
        // or negative Size scales by 1.
        float size = Math.max(0, mob.integer("Size", 0)) + 1;
        // With downscale, the 0.999 scale and the small lift are chained before the size scale.
        if (downscale)
            look.scale(0.999f).translate(0, 0.001f, 0);
        return look.scale(size).noHead();
    }

    /**
     * The sulfur cube: an inner body inside a translucent outer skin,
     * with separate models and textures for the small one.
     */
    private static Look sulfurCube(Mob mob, Kit kit) {
        // Babies take the _small model and textures, for example sulfur_cube_small#inner with
        // sulfur_cube_inner_small.
        boolean small = mob.baby();
        String suffix = small ? "_small" : "";
        Look look = Look.of("sulfur_cube" + suffix + "#inner",
                        "entity/sulfur_cube/sulfur_cube_inner" + suffix)
                .translucent("sulfur_cube" + suffix + "#main",
                        "entity/sulfur_cube/sulfur_cube_outer" + suffix);
        return look.scale(0.999f).noHead();
    }

    /**
     * An enderman with its carried block held in front of the chest;
     * the arms are raised to hold it.
     */
    private static Look enderman(Mob mob, Kit kit) {
        Look look = Look.of("enderman#main", "entity/enderman/enderman")
                .glowing("enderman#main", "entity/enderman/enderman_eyes");
        // A null block state means nothing is carried, so the plain look is returned with the arms
        // left unposed.
        String block = BlockDrawer.state(mob.nbt().get("carriedBlockState"));
        if (block == null) return look;
        // The arms are posed only when a block is carried, and they mirror each other in the last
        // angle.
        look.posing.set("right_arm", -0.5f, 0, 0.05f).set("left_arm", -0.5f, 0, -0.05f);
        return look.attach((parts, held) -> {
            // The transforms below are applied in order to the pose returned by Carried.at for the
            // whole model (MODEL_SPACE); reordering them moves and turns the block differently.
            PoseStack pose = Carried.at(parts, Carried.MODEL_SPACE);
            pose.translate(0, 0.6875f, -0.75f);
            pose.rotateXDegrees(20);
            pose.rotateYDegrees(45);
            pose.translate(0.25f, 0.1875f, 0.25f);
            pose.scale(-0.5f, -0.5f, 0.5f);
            pose.rotateYDegrees(90);
            held.block(block, pose);
        });
    }

    /**
     * The ender dragon in a static pose: body, jaw, neck, head, wings,
     * legs and tail placed for a flap value of 0.
     */
    private static Look dragon(Mob mob, Kit kit) {
        Look look = Look.of("ender_dragon#main", "entity/enderdragon/dragon")
                .glowing("ender_dragon#main", "entity/enderdragon/dragon_eyes").noHead();
        Posing p = look.posing;
        // The flap phase is fixed at 0, so every value computed below is a constant of the static
        // pose.
        float flapXRot = 0f;
        // With flapXRot 0, sin(-1) + 1 ≈ 0.159, and (0.159² + 0.318) × 0.05 ≈ 0.017. The root is
        // therefore placed at y ≈ (0.017 − 2) × 16 ≈ −31.7 and tilted about 0.0006 radians.
        float bodyFlap = (float) Math.sin(flapXRot - 1f) + 1f;
        bodyFlap = (bodyFlap * bodyFlap + bodyFlap * 2f) * 0.05f;
        p.place("root", 0, (bodyFlap - 2f) * 16f, -48f).set("root", bodyFlap * 2f * (float) Math.PI / 180f, 0, 0);
        p.set("jaw", ((float) Math.sin(flapXRot) + 1f) * 0.2f, 0, 0);
        // Each neck segment is placed at the end of the previous one.
        float x = 0, y = 20, z = -12;
        // Segment 0 sits at (0, 20, −12) and tilts 0.15 rad, so the next segment starts about 1.49
        // higher and 9.89 further toward negative z. The head takes the position left after the
        // fifth segment.
        for (int i = 0; i < 5; i++) {
            float xRot = (float) Math.cos(i * 0.45f + flapXRot) * 0.15f;
            p.place("neck" + i, x, y, z).set("neck" + i, xRot, 0, 0);
            y += (float) Math.sin(xRot) * 10f;
            z -= (float) Math.cos(xRot) * 10f;
        }
        p.place("head", x, y, z).set("head", 0, 0, 0);
        // At flap 0, wingX = 0.125 − 0.2 = −0.075, wingZ = −0.125 × 0.8 = −0.1 and tipZ ≈ (0.909 +
        // 0.5) × 0.75 ≈ 1.06. The right side negates the y and z angles of the left.
        float wingX = 0.125f - (float) Math.cos(flapXRot) * 0.2f;
        float wingZ = -((float) Math.sin(flapXRot) + 0.125f) * 0.8f;
        float tipZ = ((float) Math.sin(flapXRot + 2f) + 0.5f) * 0.75f;
        p.set("left_wing", wingX, -0.25f, wingZ).set("right_wing", wingX, 0.25f, -wingZ);
        p.set("left_wing_tip", 0, 0, tipZ).set("right_wing_tip", 0, 0, -tipZ);
        for (String side : new String[]{"left", "right"}) {
            // Every leg part adds bodyFlap × 0.1 to its base angle, except the front leg tip,
            // which subtracts it.
            p.set(side + "_hind_leg", 1f + bodyFlap * 0.1f, 0, 0)
             .set(side + "_hind_leg_tip", 0.5f + bodyFlap * 0.1f, 0, 0)
             .set(side + "_hind_foot", 0.75f + bodyFlap * 0.1f, 0, 0)
             .set(side + "_front_leg", 1.3f + bodyFlap * 0.1f, 0, 0)
             .set(side + "_front_leg_tip", -0.5f - bodyFlap * 0.1f, 0, 0)
             .set(side + "_front_foot", 0.75f + bodyFlap * 0.1f, 0, 0);
        }
        // The tail segments curl up cumulatively, each placed at the end of the previous one.
        float tailXRot = 0, tailY = 10, tailZ = 60;
        // Tail rotations accumulate. Segment 0 adds sin(0) = 0, so tail0 sits flat at (0, 10, 60)
        // and the next segment starts at z 70. Each segment is also turned by π about y.
        for (int i = 0; i < 12; i++) {
            tailXRot += (float) Math.sin(i * 0.45f + flapXRot) * 0.05f;
            p.place("tail" + i, 0, tailY, tailZ).set("tail" + i, tailXRot, (float) Math.PI, 0);
            tailY += (float) Math.sin(tailXRot) * 10f;
            tailZ += (float) Math.cos(tailXRot) * 10f;
        }
        // The whole dragon is turned half a turn about y and then shifted one unit along z.
        return look.setup(pose -> {
            pose.rotateY((float) Math.PI);
            pose.translate(0, 0, 1f);
        });
    }

    private static Look shulker(Mob mob, Kit kit) {
        // Color 16, which is also the default, and any other value outside 0..15 select the undyed
        // texture. Values 0..15 select a dye texture, with Dye.byId falling back to white.
        int color = mob.integer("Color", 16);
        String texture = color >= 0 && color < 16
                ? "entity/shulker/shulker_" + Dye.byId(color, Dye.WHITE).id()
                : "entity/shulker/shulker";
        Look look = Look.of("shulker#main", texture);
        // The lid is raised by the peek amount, twists above 0.3 and wobbles once past half open.
        float peek = Math.max(0, Math.min(100, mob.integer("Peek", 0))) / 100f;
        float bs = (0.5f + peek) * (float) Math.PI;
        float q = -1f + (float) Math.sin(bs);
        // The wobble needs bs > π, which means peek over 0.5, and it varies with mob.tick().
        float wobble = bs > Math.PI ? (float) Math.sin(mob.tick() * 0.1f) * 0.7f : 0f;
        look.posing.place("lid", 0, 16f + (float) Math.sin(bs) * 8f + wobble, 0);
        look.posing.set("lid", 0, peek > 0.3f ? q * q * q * q * (float) Math.PI * 0.125f : 0f, 0);
        look.posing.set("head", 0, -(float) Math.PI, 0);
        // Rotates the body around its center onto the attached face.
        int face = mob.integer("AttachFace", 0);
        return look.setup(pose -> {
            pose.rotateY((float) Math.PI);
            pose.translate(0, 0.5f, 0);
            float half = (float) Math.PI / 2f;
            // Face 1 flips the body by π about x. Faces 2 to 5 first turn it a quarter turn about
            // x, then by 0, π, −π/2 or π/2 about z. Face 0 and unknown faces leave it unrotated.
            switch (face) {
                case 1 -> pose.rotateX((float) Math.PI);
                case 2 -> pose.rotateX(half);
                case 3 -> {
                    pose.rotateX(half);
                    pose.rotateZ((float) Math.PI);
                }
                case 4 -> {
                    pose.rotateX(half);
                    pose.rotateZ(-half);
                }
                case 5 -> {
                    pose.rotateX(half);
                    pose.rotateZ(half);
                }
                default -> {}
            }
            pose.translate(0, -0.5f, 0);
        });
    }

    /** A cushion in its dye color: {@code entity/cushion/<color>_cushion},
     *  turned by the yaw's offset from the nearest right angle. */
    static Look cushion(Mob mob, Kit kit) {
        JsonElement color = mob.nbt().get("color");
        // A missing or non-primitive color tag gives white. A numeric tag is read as a dye id and
        // anything else as a dye name, both with white as the fallback.
        Dye dye = color == null || !color.isJsonPrimitive() ? Dye.WHITE
                : color.getAsJsonPrimitive().isNumber()
                        ? Dye.byId(color.getAsInt(), Dye.WHITE)
                        : Dye.byName(color.getAsString(), Dye.WHITE);
        // The yaw rounded to the nearest right angle.
        float facing = Math.round(mob.entity().yaw() / 90f) * 90f;
        Look look = Look.of("cushion#main", "entity/cushion/" + dye.id() + "_cushion").noHead();
        float yaw = mob.entity().yaw();
        return look.setup(pose -> {
            // Only the remainder after snapping is applied: yaw 100 snaps to 90, so the cushion
            // turns 10 degrees before the half turn about y.
            pose.rotateYDegrees(yaw - facing);
            pose.rotateY((float) Math.PI);
        }).translate(0, 1.251f, 0);
    }

    /** The iron golem with a crack overlay by its health
     *  (below 75/50/25). */
    private static Look ironGolem(Mob mob, Kit kit) {
        Look look = Look.of("iron_golem#main", "entity/iron_golem/iron_golem");
        // A missing Health tag counts as full health, 100.
        float health = mob.nbt().has("Health") ? mob.nbt().get("Health").getAsFloat() : 100f;
        // The thresholds are strict: health 10 gives high, 30 gives medium, 60 gives low, and 75
        // or above draws no cracks.
        String cracks = health < 25f ? "high" : health < 50f ? "medium" : health < 75f ? "low" : null;
        if (cracks != null)
            look.draw("iron_golem#main", "entity/iron_golem/iron_golem_crackiness_" + cracks);
        return look;
    }

    /** The snow golem wears a carved pumpkin on its head unless
     *  its Pumpkin tag is false. */
    private static Look snowGolem(Mob mob, Kit kit) {
        Look look = Look.of("snow_golem#main", "entity/snow_golem/snow_golem");
        // The pumpkin is left off only when the Pumpkin tag is present and its flag is false; a
        // missing tag keeps the pumpkin.
        if (mob.nbt().has("Pumpkin") && !mob.flag("Pumpkin"))
            return look;
        return look.attach((parts, held) -> {
            PoseStack pose = Carried.at(parts, "head");
            // The pumpkin block is placed relative to the head pose. It is lowered, turned 180
            // degrees, scaled to 0.625 with y and z flipped, and then offset by half a block.
            pose.translate(0, -0.34375f, 0);
            pose.rotateYDegrees(180);
            pose.scale(0.625f, -0.625f, -0.625f);
            pose.translate(-0.5f, -0.5f, -0.5f);
            held.block("minecraft:carved_pumpkin[facing=north]", pose);
        });
    }

    private static Look happyGhast(Mob mob, Kit kit) {
        // A baby falls back to the adult model and texture when the kit has no baby model.
        boolean baby = mob.baby() && kit.models().has("happy_ghast_baby#main");
        Look look = Look.of(baby ? "happy_ghast_baby#main" : "happy_ghast#main",
                baby ? "entity/ghast/happy_ghast_baby" : "entity/ghast/happy_ghast").noHead();
        // The body slot's harness is drawn through Equipment.draw, using the harness model that
        // matches the chosen size.
        Equipment.draw(look, kit, mob.equipment("body"), "body",
                "happy_ghast_body", baby ? "happy_ghast_baby_harness#main" : "happy_ghast_harness#main");
        return look;
    }
}
