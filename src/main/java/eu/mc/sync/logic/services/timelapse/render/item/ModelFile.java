/*
 * Walks a model's parent chain from the requested file upward, merging each file's texture
 * bindings and display transforms so the child's values win. load builds the record through
 * putTexture, and texture later resolves #key references against the merged map while reporting
 * force_translucent. A missing or non-object file anywhere in the chain makes the whole load
 * empty.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The parsed texture semantics of one model-file chain: the flattened
 * {@code textures} map (child bindings win, {@code #ref} chains kept
 * raw), the bindings carrying {@code force_translucent}, the child-most
 * {@code display} transforms, and whether the chain ends in
 * {@code builtin/generated} without any file declaring {@code elements}.
 */
record ModelFile(
        Map<String, String> textures,
        Map<String, Boolean> forced,
        Map<String, JsonObject> display,
        boolean generated
) {

    /**
     * Bounds both the parent walk and #ref resolution, so a parent cycle or reference loop stops
     * after 32 steps.
     */
    private static final int MAX_DEPTH = 32;

    /** Load the flattened semantics for the model id; empty when a file
     *  of the chain is missing or not a JSON object. */
    static Optional<ModelFile> load(Assets assets, String id) {
        Map<String, String> textures = new HashMap<>();
        Map<String, Boolean> forced = new HashMap<>();
        // Linked so display contexts keep the order they were first seen, child first.
        Map<String, JsonObject> display = new LinkedHashMap<>();
        boolean elements = false;
        String current = id;
        int depth = 0;
        while (current != null && depth < MAX_DEPTH) {
            String path = Ids.path(current);
            // generated is true only when this point is reached and no visited file declared
            // elements.
            if (path.equals("builtin/generated")) {
                // bottom of the chain: there is no builtin/generated file to parse.
                return Optional.of(new ModelFile(textures, forced, display, !elements));
            }
            Optional<JsonElement> file = assets.json(Ids.assetPath(current, "models/", ".json"));
            if (file.isEmpty() || !file.get().isJsonObject()) {
                return Optional.empty();
            }
            JsonObject o = file.get().getAsJsonObject();
            if (o.has("textures")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("textures").entrySet()) {
                    putTexture(e.getKey(), e.getValue(), textures, forced);
                }
            }
            // Once any file in the chain has elements, the flag stays set.
            elements |= o.has("elements");
            if (o.has("display")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("display").entrySet()) {
                    // putIfAbsent keeps the child's transform per context; a parent fills in only
                    // contexts the child left out.
                    display.putIfAbsent(e.getKey(), e.getValue().getAsJsonObject());
                }
            }
            current = o.has("parent") ? o.get("parent").getAsString() : null;
            depth++;
        }
        // Also reached after 32 files without an end, so a cyclic chain still loads, with
        // generated false.
        return Optional.of(new ModelFile(textures, forced, display, false));
    }

    /** Record one binding — only the first (the child's) binding per key counts. */
    private static void putTexture(
            String key, JsonElement value, Map<String, String> textures, Map<String, Boolean> forced
    ) {
        // Earlier calls came from files nearer the child, so an existing key is never overwritten.
        if (textures.containsKey(key)) {
            return;
        }
        // A value that is neither a primitive nor an object with sprite records nothing, leaving
        // the key open for a parent's binding.
        if (value.isJsonPrimitive()) {
            textures.put(key, value.getAsString());
        } else if (value.isJsonObject() && value.getAsJsonObject().has("sprite")) {
            JsonObject o = value.getAsJsonObject();
            textures.put(key, o.get("sprite").getAsString());
            // A key is marked forced only when its winning binding carries force_translucent true.
            if (o.has("force_translucent") && o.get("force_translucent").getAsBoolean()) {
                forced.put(key, true);
            }
        }
    }

    /** Resolve a reference through the {@code #ref} chain; flags whether any hop
     *  along it carried {@code force_translucent}. {@code null} when the chain
     *  is unbound or too deep. */
    String texture(String reference, boolean[] translucent) {
        // translucent is a one-element out-parameter this method only ever sets to true, so
        // callers must clear it beforehand.
        String ref = reference;
        // Example: #layer0 bound to #base and base bound to item/x returns item/x on the third
        // pass; an unbound key makes ref null and ends with null.
        for (int i = 0; i < MAX_DEPTH && ref != null; i++) {
            if (!ref.startsWith("#")) {
                return ref;
            }
            String key = ref.substring(1);
            if (forced.containsKey(key)) {
                translucent[0] = true;
            }
            ref = textures.get(key);
        }
        return null;
    }
}
