/*
 * Flattens a model and its parents into one ResolvedModel. Loader.get namespaces the id and caches
 * one result per id. resolve loads the JSON chain from the requested model up to the root, ordered
 * child first, and elements, textures and ambientOcclusion then each read that chain. Elements and
 * the AO flag come whole from the nearest model that defines them, while texture slots are merged
 * slot by slot and their aliases resolved. Cached results are shared, and their lists and maps are
 * built with List.copyOf and Map.copyOf.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A model with its parent chain flattened into one table, so the file is parsed and resolved once however often the model is used.
 */
record ResolvedModel(List<ModelElement> elements, Map<String, ResolvedModel.Material> textures, boolean ambientOcclusion) {

    /** Empty model; ambient occlusion keeps its default of true. */
    static final ResolvedModel EMPTY = new ResolvedModel(List.of(), Map.of(), true);

    /** A texture slot's sprite and whether it is forced to render translucent. */
    record Material(String sprite, boolean forceTranslucent) {
    }

    /** Flattens parent chains once per model and caches the result. */
    static final class Loader {

        /** Longest accepted parent chain; also stops circular chains. */
        private static final int MAX_DEPTH = 64;

        private final Assets assets;
        /**
         * Keyed by the namespaced id. A ConcurrentHashMap lets several threads share one Loader,
         * with each model resolved once under computeIfAbsent.
         */
        private final Map<String, ResolvedModel> resolved = new ConcurrentHashMap<>();

        Loader(Assets assets) {
            this.assets = assets;
        }

        ResolvedModel get(String id) {
            // resolve never calls get, so computeIfAbsent is never reentered on this map.
            return resolved.computeIfAbsent(Ids.namespaced(id), this::resolve);
        }

        private ResolvedModel resolve(String id) {
            var chain = new ArrayList<JsonObject>();
            // chain[0] is the requested model and each later entry is the previous one's parent;
            // the loop ends at a model without a "parent" key.
            for (String next = id; next != null; ) {
                // Checked before each load, so at most 64 files are read. A cycle such as a → b →
                // a reaches this check and throws instead of looping forever.
                if (chain.size() == MAX_DEPTH)
                    throw new IllegalStateException("Model parent chain too long or circular at " + id);
                var json = assets.json(Ids.assetPath(next, "models/", ".json")).orElse(null);
                // This also happens for any missing parent, discarding the models already loaded.
                if (json == null)
                    return EMPTY; // a missing model renders as nothing
                var model = json.getAsJsonObject();
                chain.add(model);
                next = model.has("parent") ? Ids.namespaced(model.get("parent").getAsString()) : null;
            }
            return new ResolvedModel(elements(chain), textures(chain), ambientOcclusion(chain));
        }

        /** The nearest model in the chain that defines elements supplies all of them. */
        private static List<ModelElement> elements(List<JsonObject> chain) {
            // Scanning child first means a child's elements replace its parent's entirely; element
            // lists are never merged.
            for (var model : chain)
                if (model.has("elements")) {
                    var elements = new ArrayList<ModelElement>();
                    for (var element : model.getAsJsonArray("elements"))
                        elements.add(ModelElement.parse(element.getAsJsonObject()));
                    return List.copyOf(elements);
                }
            return List.of();
        }

        /**
         * The nearest model that sets the flag decides; with none it defaults to true, as EMPTY
         * does.
         */
        private static boolean ambientOcclusion(List<JsonObject> chain) {
            for (var model : chain) {
                if (model.has("ambientocclusion"))
                    return model.get("ambientocclusion").getAsBoolean();
            }
            return true;
        }

        /**
         * Child overrides parent per slot. Slots whose value starts with "#" reference another slot and are resolved
         * repeatedly until no more references can be resolved; unresolvable ones are left out.
         */
        private static Map<String, Material> textures(List<JsonObject> chain) {
            // declared holds direct materials and aliases holds slot-to-slot references; each slot
            // is in at most one of the two maps.
            var declared = new HashMap<String, Material>();
            var aliases = new HashMap<String, String>();
            // Walks from the root first, so each child's entries overwrite its parent's for the
            // same slot.
            for (var model = chain.size() - 1; model >= 0; model--) {
                var declaration = chain.get(model);
                if (!declaration.has("textures"))
                    continue;
                for (var slot : declaration.getAsJsonObject("textures").entrySet()) {
                    var value = slot.getValue();
                    if (value.isJsonPrimitive() && value.getAsString().startsWith("#")) {
                        // Removing the slot from the other map keeps that invariant, so a child
                        // alias overrides a parent's direct texture and the reverse.
                        declared.remove(slot.getKey());
                        aliases.put(slot.getKey(), value.getAsString().substring(1));
                    } else {
                        aliases.remove(slot.getKey());
                        declared.put(slot.getKey(), material(value));
                    }
                }
            }
            // Each pass resolves the aliases whose target is already declared, so chains take
            // several passes. For a → #b, b → #c with c declared, b resolves in the first pass and
            // a by the second at the latest. Cycles or missing targets stay in aliases; once a
            // pass makes no progress the loop ends and they are dropped.
            for (var progress = true; progress && !aliases.isEmpty(); ) {
                progress = false;
                var links = aliases.entrySet().iterator();
                while (links.hasNext()) {
                    var link = links.next();
                    var target = declared.get(link.getValue());
                    if (target != null) {
                        declared.put(link.getKey(), target);
                        // Removing through the iterator is what allows deleting entries while
                        // iterating the HashMap.
                        links.remove();
                        progress = true;
                    }
                }
            }
            return Map.copyOf(declared);
        }

        private static Material material(JsonElement value) {
            if (value.isJsonObject()) {
                var material = value.getAsJsonObject();
                // The object form names its sprite explicitly and may set force_translucent, which
                // counts as false when absent.
                return new Material(Ids.namespaced(material.get("sprite").getAsString()), material.has("force_translucent") && material.get("force_translucent").getAsBoolean());
            }
            // In the plain string form, the string is the sprite id itself.
            return new Material(Ids.namespaced(value.getAsString()), false);
        }

    }

}
