/*
 * english reads lang/en_us.json once, when it is called, and returns a lookup over that object. A
 * missing file or non-object root becomes an empty object, so every key then resolves to null.
 * Values that are objects or arrays also resolve to null.
 */
package eu.mc.sync.logic.services.timelapse.render.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;

import java.util.function.Function;

/**
 * Resolves translation keys against the pack's English language file; unknown keys resolve to null.
 */
public final class Translations {

    private Translations() {
    }

    public static Function<String, String> english(Assets assets) {
        JsonObject lang = assets.json("lang/en_us.json")
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .orElseGet(JsonObject::new);
        return key -> {
            JsonElement value = lang.get(key);
            // Numeric and boolean values come back in their string form.
            return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
        };
    }
}
