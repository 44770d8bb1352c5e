/*
 * Builds the renderer entity for a player look: a JSON object of skin, model, pose, optional
 * equipment and identity, placed at the look's position and rotation under the player type.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.region.RenderNbt;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;

/**
 * Turns a player look into the entity the renderer draws.
 */
final class PlayerLooks {

    static final String TYPE = "minecraft:player";

    private PlayerLooks() {
    }

    static EntityData entity(final PlayerLook look) {
        final JsonObject data = new JsonObject();
        // An empty skin is treated like null and leaves the property out.
        if (look.skin() != null && !look.skin().isEmpty()) {
            data.addProperty("skin", look.skin());
        }
        data.addProperty("model", look.slim() ? "slim" : "classic");
        data.addProperty("pose", look.pose() == null ? "standing" : look.pose());
        if (look.equipment() != null) {
            data.add("equipment", RenderNbt.equipment(look.equipment()));
        }
        // The identity is written only for a uuid of exactly four ints; any other length is
        // ignored.
        if (look.uuid() != null && look.uuid().length == 4) {
            data.addProperty("_identity", RenderNbt.identity(look.uuid()));
        }
        return new EntityData(TYPE, look.x(), look.y(), look.z(), look.yaw(), look.pitch(), data);
    }
}
