/*
 * Turns a banner's base colour and pattern list into an ordered list of tinted texture layers. The
 * base comes first, then patterns in list order, so later layers draw over earlier ones. asset
 * resolves each pattern either from an inline asset_id or by looking up its id in banner_pattern
 * data. Any texture that the assets lack is silently left out.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.special.Dye;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Builds banner layers: the base colour, then each pattern tinted by its dye. */
final class BannerPatterns {

    /** One layer: a pattern texture and the colour that tints it. */
    public record Layer(Texture texture, int rgb) {}

    private BannerPatterns() {}

    public static List<Layer> layers(Assets assets, String folder, String baseColour, JsonElement patterns) {
        List<Layer> layers = new ArrayList<>();
        // Unknown colour names tint white, and there is no base layer when the folder has no base
        // texture.
        assets.texture(folder + "base").ifPresent(t -> layers.add(new Layer(t, Dye.byName(baseColour, Dye.WHITE).diffuse)));
        // A null or non-array pattern list yields only the base layer.
        if (patterns == null || !patterns.isJsonArray()) {
            return layers;
        }
        for (JsonElement e : patterns.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject entry = e.getAsJsonObject();
            String asset = asset(assets, entry.get("pattern"));
            String colour = entry.has("color") ? entry.get("color").getAsString() : "white";
            if (asset == null) {
                continue;
            }
            // The texture name is the folder plus Ids.path of the resolved asset id.
            assets.texture(folder + Ids.path(asset)).ifPresent(t ->
                    layers.add(new Layer(t, Dye.byName(colour, Dye.WHITE).diffuse)));
        }
        return layers;
    }

    /**
     * Returns null for a missing pattern or an inline object without asset_id. For a string id it
     * reads banner_pattern/<path>.json and uses its asset_id, falling back to the id's path when
     * the file or key is absent.
     */
    private static String asset(Assets assets, JsonElement pattern) {
        if (pattern == null) {
            return null;
        }
        if (pattern.isJsonObject()) {
            return pattern.getAsJsonObject().has("asset_id")
                    ? pattern.getAsJsonObject().get("asset_id").getAsString() : null;
        }
        String id = Ids.path(pattern.getAsString());
        Optional<JsonElement> data = assets.data("banner_pattern/" + id + ".json");
        return data.filter(JsonElement::isJsonObject)
                .map(d -> d.getAsJsonObject().get("asset_id"))
                .map(JsonElement::getAsString)
                .orElse(id);
    }
}
