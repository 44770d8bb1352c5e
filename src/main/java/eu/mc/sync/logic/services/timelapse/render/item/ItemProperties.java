/*
 * Answers the three questions a model-definition node asks of a stack: a boolean condition, a
 * string select key and a float range value. The question is chosen by the node's property passed
 * through Ids.path. Every answer is read from the stack's component JSON, so a missing or wrongly
 * typed component mostly falls back to false, null or 0. An unknown property gives false, null or
 * 0 as well.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;

/** The item predicates a select or condition node switches on, judged from a stack's components. */
final class ItemProperties {

    private ItemProperties() {}

    /** A condition node's verdict for {@code stack}. */
    static boolean condition(JsonObject node, ItemStack stack) {
        switch (Ids.path(Json.string(node, "property", ""))) {
            case "has_component":
                // has treats a component that is present but JSON null as absent.
                return stack.has(Json.string(node, "component", ""));

            case "damaged":
                return integer(stack.component("damage"), 0) > 0;

            case "broken": {
                int max = integer(stack.component("max_damage"), 0);
                // Broken once damage reaches max - 1: with max 250, damage 249 is broken and 248
                // is not. A missing or zero max_damage is never broken.
                return max > 0 && integer(stack.component("damage"), 0) >= max - 1;
            }

            case "custom_model_data": {
                JsonArray flags = list(stack, "flags");
                int index = node.has("index") ? node.get("index").getAsInt() : 0;
                // The index defaults to 0 and must be below the flag count; the flag itself is
                // read with getAsBoolean.
                return flags != null && index < flags.size() && flags.get(index).getAsBoolean();
            }

            default:
                return false;
        }
    }

    /** A select node's case key for {@code stack}, or {@code null} when the property is unset or unknown. */
    static String select(JsonObject node, ItemStack stack, DisplayContext context) {
        switch (Ids.path(Json.string(node, "property", ""))) {
            case "display_context":
                // The key depends only on the context passed in, never on the stack.
                return context.key();

            case "main_hand":
                // Always the right hand, whatever the stack.
                return "right";

            case "trim_material": {
                JsonElement trim = stack.component("trim");
                // Null when there is no trim or the trim object has no material.
                return trim != null && trim.isJsonObject() && trim.getAsJsonObject().has("material")
                        ? trim.getAsJsonObject().get("material").getAsString() : null;
            }

            case "block_state": {
                JsonElement states = stack.component("block_state");
                String key = Json.string(node, "block_state_property", "");
                // The key is the node's block_state_property; a stack without that entry gives
                // null, which falls through to the node's default handling.
                return states != null && states.isJsonObject() && states.getAsJsonObject().has(key)
                        ? states.getAsJsonObject().get(key).getAsString() : null;
            }

            case "charge_type":
                return chargeType(stack);

            case "custom_model_data": {
                JsonArray strings = list(stack, "strings");
                int index = node.has("index") ? node.get("index").getAsInt() : 0;
                return strings != null && index < strings.size() ? strings.get(index).getAsString() : null;
            }

            default:
                return null;
        }
    }

    /** A range dispatch's value for {@code stack}. */
    static float range(JsonObject node, ItemStack stack) {
        // Normalizing is on unless the node sets it to false.
        boolean normalize = !node.has("normalize") || node.get("normalize").getAsBoolean();
        switch (Ids.path(Json.string(node, "property", ""))) {
            case "count": {
                int max = integer(stack.component("max_stack_size"), 64);
                // Divided by max_stack_size (64 when absent) and capped at 1: 16 of 64 gives 0.25,
                // 100 gives 1.
                return normalize ? Math.min(1, stack.count() / (float) max) : stack.count();
            }

            case "damage": {
                int damage = integer(stack.component("damage"), 0);
                int max = integer(stack.component("max_damage"), 0);
                // Normalized only when max_damage is positive: damage 50 of 200 gives 0.25, while
                // a missing max returns the raw 50 even with normalize on.
                return normalize && max > 0 ? Math.min(1, damage / (float) max) : damage;
            }

            case "custom_model_data": {
                JsonArray floats = list(stack, "floats");
                int index = node.has("index") ? node.get("index").getAsInt() : 0;
                // An unset list or an index past its end reads as 0.
                return floats != null && index < floats.size() ? floats.get(index).getAsFloat() : 0;
            }

            default:
                return 0;
        }
    }

    /** "none" / "arrow" / "rocket", as the crossbow charge case keys are spelled. */
    private static String chargeType(ItemStack stack) {
        JsonElement charged = stack.component("charged_projectiles");
        // A missing, non-array or empty component counts as uncharged.
        if (charged == null || !charged.isJsonArray() || charged.getAsJsonArray().isEmpty()) return "none";
        for (JsonElement e : charged.getAsJsonArray()) {
            ItemStack projectile = ItemStack.parse(e);
            // Any firework rocket in the list wins; otherwise the answer is "arrow", even when no
            // entry parses as a stack.
            if (projectile != null && projectile.id().equals("minecraft:firework_rocket")) return "rocket";
        }
        return "arrow";
    }

    /** The stack's boolean/string/float custom_model_data list, or {@code null} when unset. */
    private static JsonArray list(ItemStack stack, String key) {
        JsonElement data = stack.component("custom_model_data");
        return data != null && data.isJsonObject() && data.getAsJsonObject().has(key)
                ? data.getAsJsonObject().getAsJsonArray(key) : null;
    }

    static int integer(JsonElement e, int fallback) {
        // Strings, booleans, objects and null all give the fallback; only JSON numbers are read.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : fallback;
    }
}
