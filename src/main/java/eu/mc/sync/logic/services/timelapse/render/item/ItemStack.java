/*
 * Holds an item stack's namespaced id, count and component JSON, and parses them from stored
 * objects, returning null for anything that should not draw.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;

/** An item stack: a registry id, a count, and raw data-component JSON. */
public record ItemStack(String id, int count, JsonObject components) {

    public ItemStack {
        id = Ids.namespaced(id);
        // Components are never null afterwards, so component and has need no null check.
        components = components == null ? new JsonObject() : components;
    }

    public static ItemStack of(String id) {
        return new ItemStack(id, 1, null);
    }

    /** Parses an {@code {id, count, components}} object; null when the element is empty air or invalid. */
    public static ItemStack parse(JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        JsonObject o = e.getAsJsonObject();
        if (!o.has("id") || !o.get("id").isJsonPrimitive()) return null;
        String id = Ids.namespaced(o.get("id").getAsString());
        // The lowercase count wins over Count and the default is 1; a non-numeric value makes Gson
        // throw.
        int count = o.has("count") ? o.get("count").getAsInt() : o.has("Count") ? o.get("Count").getAsInt() : 1;
        // Air and counts of zero or less are treated as empty slots.
        if (id.equals("minecraft:air") || count <= 0) return null;
        // A components value that is not an object is ignored.
        JsonObject components = o.has("components") && o.get("components").isJsonObject()
                ? o.getAsJsonObject("components") : null;
        return new ItemStack(id, count, components);
    }

    /** The id's path with the namespace stripped. */
    public String path() {
        // An id without a colon gives indexOf -1, so the whole id is returned.
        return id.substring(id.indexOf(':') + 1);
    }

    /** A data component by id, accepting namespaced {@code minecraft:custom_name} or bare {@code custom_name}. */
    public JsonElement component(String name) {
        JsonElement e = components.get(Ids.namespaced(name));
        // The namespaced key is tried first, then the name exactly as given.
        return e != null ? e : components.get(name);
    }

    public boolean has(String name) {
        JsonElement e = component(name);
        // A component stored as JSON null counts as absent.
        return e != null && !e.isJsonNull();
    }
}
