/*
 * Reads what the block entity renderers need from the client dump and the assets: entity model
 * layers through the shared part.ModelLayers cache, textures by sprite id or texture path, and
 * the static tables of the client's renderer classes. The tables sit in the dump section
 * specialModels under "tables", keyed by the class name relative to net.minecraft.client. and
 * then by field name; list entries are addressed by their index written in decimal. Transforms
 * are dumped as sixteen floats in JOML's column-major order and are transposed before they
 * become a PoseStack. Every lookup answers null (or empty) when the dump lacks the entry.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Json;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;
import eu.mc.sync.logic.services.timelapse.render.part.ModelPart;
import eu.mc.sync.logic.services.timelapse.render.part.PoseStack;

import java.util.Optional;

/**
 * The client's block entity models, textures and renderer constants, as dumped.
 */
final class Models {

    private final Assets assets;
    private final ModelLayers layers;
    /** {@code specialModels.tables}; empty when the dump has no such section. */
    private final JsonObject tables;

    Models(Assets assets) {
        this.assets = assets;
        this.layers = ModelLayers.of(assets);
        JsonObject section = assets.dump("specialModels").filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject).orElseGet(JsonObject::new);
        this.tables = Json.object(section, "tables");
    }

    Assets assets() {
        return assets;
    }

    /** A model layer, {@code namespace:model#part}. */
    Optional<ModelPart> layer(String layer) {
        return layers.get(layer);
    }

    /** Whether the dump has a model layer, without parsing it. */
    boolean hasLayer(String layer) {
        return layers.has(layer);
    }

    /**
     * A texture by sprite id ({@code entity/chest/normal}) or by full texture path
     * ({@code minecraft:textures/entity/skeleton/skeleton.png}); null when missing.
     */
    Texture texture(String id) {
        if (id == null) return null;
        String path = Ids.path(id);
        if (path.startsWith("textures/")) path = path.substring("textures/".length());
        if (path.endsWith(".png")) path = path.substring(0, path.length() - ".png".length());
        // A mod namespace stays on the sprite id; the assets resolve it under that namespace.
        int colon = id.indexOf(':');
        String sprite = colon > 0 && !id.startsWith("minecraft:") ? id.substring(0, colon + 1) + path : path;
        return assets.texture(sprite).orElse(null);
    }

    /** A static table value: {@code cls.field} and then one key per level; null when absent. */
    JsonElement constant(String cls, String field, String... keys) {
        JsonElement at = Json.object(tables, cls).get(field);
        for (String key : keys) {
            if (at == null) return null;
            if (at.isJsonObject()) {
                at = at.getAsJsonObject().get(key);
            } else if (at.isJsonArray()) {
                JsonArray list = at.getAsJsonArray();
                int index;
                try {
                    index = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    return null;
                }
                at = index >= 0 && index < list.size() ? list.get(index) : null;
            } else {
                return null;
            }
        }
        return at == null || at.isJsonNull() ? null : at;
    }

    /**
     * The texture of a dumped sprite material: a record or object whose {@code texture} (or
     * {@code id}) names the sprite, or a bare id string; null when absent.
     */
    Texture sprite(String cls, String field, String... keys) {
        JsonElement material = constant(cls, field, keys);
        if (material == null) return null;
        if (material.isJsonPrimitive()) return texture(material.getAsString());
        if (!material.isJsonObject()) return null;
        JsonObject o = material.getAsJsonObject();
        return texture(Json.string(o, "texture", Json.string(o, "id", null)));
    }

    /** A dumped transformation as a fresh pose; null when absent or not sixteen numbers. */
    PoseStack transform(String cls, String field, String... keys) {
        JsonElement value = constant(cls, field, keys);
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 16) return null;
        JsonArray columns = value.getAsJsonArray();
        float[] rows = new float[16];
        // Column-major in, row-major out: element (row, col) sits at col * 4 + row in the dump.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                rows[row * 4 + col] = columns.get(col * 4 + row).getAsFloat();
            }
        }
        return PoseStack.ofRows(rows);
    }
}
