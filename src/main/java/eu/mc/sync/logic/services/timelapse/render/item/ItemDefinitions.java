/*
 * Resolves item definitions into renderable parts. definition loads the model object of
 * items/<id>.json once per path and keeps it in a concurrent cache. resolve walks that tree
 * recursively and picks branches by item properties and display context. It appends each model or
 * special leaf to out together with the pose built up along the way. A caller passes the object
 * from definition, a starting PoseStack and a list to fill.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Walks Minecraft item-definition trees and collects renderable model/special leaves. */
final class ItemDefinitions {

    /**
     * special is null for plain model leaves and holds the inner special model object otherwise.
     */
    record Part(String model, JsonArray tints, JsonObject special, PoseStack local) {}

    private final Assets assets;
    private final Map<String, Optional<JsonObject>> cache = new ConcurrentHashMap<>();

    ItemDefinitions(Assets assets) { this.assets = assets; }

    Optional<JsonObject> definition(String itemId) {
        String path = Ids.assetPath(itemId, "items/", ".json");
        // Missing or malformed files are cached as an empty Optional, so they are not read again.
        return cache.computeIfAbsent(path, p -> assets.json(p)
                .filter(JsonElement::isJsonObject)
                .map(e -> e.getAsJsonObject().getAsJsonObject("model")));
    }

    void resolve(JsonObject node, ItemStack stack, DisplayContext context, PoseStack local, List<Part> out) {
        if (node == null) {
            return;
        }
        // The pose is copied before applying a node's transformation, so sibling branches keep the
        // parent's pose while nested transformations compound.
        PoseStack here = node.has("transformation") && node.get("transformation").isJsonObject()
                ? local.copy().transformation(node.getAsJsonObject("transformation")) : local;
        // The type is compared by Ids.path, so prefixed and bare type names select the same case.
        // Unknown types add nothing.
        switch (Ids.path(Json.string(node, "type", ""))) {
            case "model" -> out.add(new Part(Json.string(node, "model", ""),
                    node.has("tints") ? node.getAsJsonArray("tints") : new JsonArray(), null, here));
            case "special" -> out.add(new Part(Json.string(node, "base", ""), new JsonArray(),
                    node.getAsJsonObject("model"), here));
            case "composite" -> {
                for (JsonElement e : node.getAsJsonArray("models")) {
                    resolve(e.getAsJsonObject(), stack, context, here, out);
                }
            }
            // A missing on_true or on_false branch gives null, which resolve ignores.
            case "condition" -> resolve(ItemProperties.condition(node, stack)
                    ? node.getAsJsonObject("on_true") : node.getAsJsonObject("on_false"), stack, context, here, out);
            case "select" -> resolve(select(node, stack, context), stack, context, here, out);
            case "range_dispatch" -> resolve(range(node, stack), stack, context, here, out);
            default -> {}
        }
    }

    /**
     * The first case whose when matches wins. With no value, no cases or no match, the fallback or
     * null is used.
     */
    private static JsonObject select(JsonObject node, ItemStack stack, DisplayContext context) {
        String value = ItemProperties.select(node, stack, context);
        if (value != null && node.has("cases")) {
            for (JsonElement c : node.getAsJsonArray("cases")) {
                JsonObject entry = c.getAsJsonObject();
                if (matches(entry.get("when"), value)) {
                    return entry.getAsJsonObject("model");
                }
            }
        }
        return node.has("fallback") ? node.getAsJsonObject("fallback") : null;
    }

    private static boolean matches(JsonElement when, String value) {
        if (when == null) {
            return false;
        }
        if (when.isJsonArray()) {
            for (JsonElement e : when.getAsJsonArray()) {
                if (matches(e, value)) {
                    return true;
                }
            }
            return false;
        }
        // An array when matches if any of its elements matches, and ids are compared by Ids.path
        // on both sides.
        return when.isJsonPrimitive() && Ids.path(when.getAsString()).equals(Ids.path(value));
    }

    /**
     * Picks the entry with the highest threshold not above the scaled value, and because of the >=
     * a later entry with an equal threshold wins. With thresholds 0, 0.5 and 1, a value of 0.7
     * picks 0.5, while a value of -1 keeps the fallback.
     */
    private static JsonObject range(JsonObject node, ItemStack stack) {
        float value = ItemProperties.range(node, stack)
                * (node.has("scale") ? node.get("scale").getAsFloat() : 1f);
        JsonObject chosen = node.has("fallback") ? node.getAsJsonObject("fallback") : null;
        float best = Float.NEGATIVE_INFINITY;
        if (node.has("entries")) {
            for (JsonElement e : node.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                float threshold = entry.get("threshold").getAsFloat();
                if (threshold <= value && threshold >= best) {
                    best = threshold;
                    chosen = entry.getAsJsonObject("model");
                }
            }
        }
        return chosen;
    }
}
