/*
 * Builds player and mannequin looks from a profile JSON. Each look gets a model choice, a skin
 * fetched through a PlayerSkinSource with default textures as the fallback, armor, hand and head
 * items, and a named pose. Players use their whole tag as the profile. Mannequins read a nested
 * profile object and then hide the model parts listed in hidden_layers.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Map;

/**
 * Players and mannequins: the skin from the profile, the slim or wide
 * model, equipment, held items and the player pose.
 */
final class PlayerLooks {
    private PlayerLooks() {}

    /** Hidden-layer names mapped to the model parts to hide. */
    private static final Map<String, String> LAYERS = Map.of(
            "hat", "hat",
            "jacket", "jacket",
            "left_sleeve", "left_sleeve",
            "right_sleeve", "right_sleeve",
            "left_pants_leg", "left_pants",
            "right_pants_leg", "right_pants");

    static MobStyle player(PlayerSkinSource skins) {
        return (mob, kit) -> look(mob, kit, skins, mob.nbt());
    }

    /** The mannequin with its own profile and hidden layers. */
    static MobStyle mannequin(PlayerSkinSource skins) {
        return (mob, kit) -> {
            Look look = look(mob, kit, skins, Json.object(mob.nbt(), "profile"));
            JsonElement hidden = mob.nbt().get("hidden_layers");
            if (hidden != null && hidden.isJsonArray())
                for (JsonElement entry : hidden.getAsJsonArray()) {
                    // Each entry's path from Ids.path is looked up, so unknown layers are skipped.
                    String layer = LAYERS.get(Ids.path(entry.getAsString()));
                    if (layer != null) look.posing.hide(layer);
                }
            return look;
        };
    }

    private static Look look(Mob mob, Kit kit, PlayerSkinSource skins, JsonObject profile) {
        // Only model "slim" chooses the slim model; a missing or other value gives the wide one.
        boolean slim = Json.string(profile, "model", "classic").equals("slim");
        String model = slim ? "player_slim" : "player";
        String url = Json.string(profile, "skin", null);
        // With no skin URL, or when the source yields nothing, the default alex or steve texture
        // matching the model is used.
        Texture skin = url == null ? null : skins.skin(url).orElse(null);
        String texture = skin != null ? skin.id()
                : slim ? "entity/player/slim/alex" : "entity/player/wide/steve";
        Look look = Look.of(model + "#main", texture);
        // A fetched skin is registered under its own id so the look can resolve the texture it
        // names.
        if (skin != null) look.textures.put(texture, skin);
        look.scale(0.9375f);
        Equipment.armor(look, kit, mob, model, false);
        look.attach(Carried.hands(mob, false));
        look.attach(Carried.head(mob, "head"));
        pose(look, mob.string("pose", "standing"));
        return look;
    }

    /**
     * Applies the transforms of the named player pose to the look.
     */
    static void pose(Look look, String pose) {
        // Unknown pose names, including standing, leave the look unchanged.
        switch (pose) {
            case "crouching" -> look.posing
                    .rotate("body", 0.5f, 0, 0).move("body", 0, 3.2f, 0)
                    .move("head", 0, 4.2f, 0)
                    .rotate("right_arm", 0.4f, 0, 0).move("right_arm", 0, 3.2f, 0)
                    .rotate("left_arm", 0.4f, 0, 0).move("left_arm", 0, 3.2f, 0)
                    .move("right_leg", 0, 0.2f, 4f).move("left_leg", 0, 0.2f, 4f);
            // Swimming and fall flying share one setup: the body is laid flat by −90 degrees about
            // x and shifted, and the head gets a fixed dip.
            case "swimming", "fall_flying" -> {
                look.setup(pose2 -> {
                    pose2.rotateXDegrees(-90);
                    pose2.translate(0, -1f, 0.3f);
                });
                look.posing.rotate("head", -0.785f, 0, 0); // the static swim head dip
            }
            case "sleeping" -> look.setup(pose2 -> {
                pose2.rotateZDegrees(90);
                pose2.rotateYDegrees(270);
            });
            case "dying" -> look.setup(pose2 -> pose2.rotateZDegrees(90));
            default -> {}
        }
    }

}
