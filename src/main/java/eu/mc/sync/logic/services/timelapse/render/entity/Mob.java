/*
 * Wraps one entity's data and the frame tick, giving typed reads over its NBT JSON through Json
 * helpers with fallbacks.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.item.ItemStack;
import eu.mc.sync.logic.services.timelapse.render.object.EquipmentAssets;

/** One frame of one mob, with accessors over its entity data. */
record Mob(EntityData entity, JsonObject nbt, long tick) {

    Mob(EntityData entity, long tick) {
        // A missing data object becomes an empty JsonObject, so every accessor reads fallbacks
        // instead of meeting null.
        this(entity, entity.data() == null ? new JsonObject() : entity.data(), tick);
    }

    String type() { return Ids.path(entity.type()); }

    boolean baby() {
        // Any of three markers counts: a negative Age, a true IsBaby, or a negative lowercase age.
        // Missing keys default to adult.
        return Json.integer(nbt, "Age", 0) < 0 || Json.bool(nbt, "IsBaby", false)
                || Json.integer(nbt, "age", 0) < 0;
    }

    int integer(String key, int fallback) { return Json.integer(nbt, key, fallback); }
    boolean flag(String key) { return Json.bool(nbt, key, false); }
    String string(String key, String fallback) { return Json.string(nbt, key, fallback); }
    String id(String key, String fallback) { return Json.id(nbt, key, fallback); }

    /** The worn stack in one slot, or null when the slot is empty. */
    ItemStack equipment(String slot) { return EquipmentAssets.worn(nbt).get(slot); }

    /** The worn stack's item id, or null when the slot is empty. */
    String equipmentId(String slot) {
        ItemStack stack = equipment(slot);
        return stack == null ? null : stack.path();
    }

    /**
     * An Owner key alone counts as tame, even when the tame flag is absent or false.
     */
    boolean tame() { return flag("tame") || nbt.has("Owner"); }

    String nameEffect() { return string("nameEffect", ""); }

    /**
     * Left-handed when the LeftHanded flag is set or main_hand reads left; a missing main_hand
     * reads as right.
     */
    boolean leftHanded() { return flag("LeftHanded") || string("main_hand", "right").equals("left"); }
}
