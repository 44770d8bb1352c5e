/*
 * Bundles the asset source, model layers and equipment assets that a MobStyle needs. It also
 * memoises two derived lookups in concurrent maps: parsed JSON objects and brightness-faded
 * textures. Both caches store empty results too, so a missing asset is looked up only once per
 * key.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;
import eu.mc.sync.logic.services.timelapse.render.object.EquipmentAssets;
import eu.mc.sync.logic.services.timelapse.render.part.ModelLayers;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Everything a mob style needs beside the mob itself — the assets, the parts, and both caches. */
final class Kit {

    private final Assets assets;
    private final ModelLayers models;
    private final EquipmentAssets equipment;
    /**
     * Keys carry a data: or assets: prefix, so the same path read from both sources keeps separate
     * entries.
     */
    private final Map<String, Optional<JsonObject>> json = new ConcurrentHashMap<>();
    /**
     * Keyed by texture id plus strength, so each strength gets its own copy.
     */
    private final Map<String, Optional<Texture>> faint = new ConcurrentHashMap<>();

    Kit(Assets assets) {
        this(assets, new ModelLayers(assets));
    }

    Kit(Assets assets, ModelLayers models) {
        this.assets = assets;
        this.models = models;
        this.equipment = new EquipmentAssets(assets);
    }

    EquipmentAssets equipment() {
        return equipment;
    }

    ModelLayers models() {
        return models;
    }

    /** The preferred model part when it exists, the fallback otherwise. */
    String model(String preferred, String fallback) {
        return models.has(preferred) ? preferred : fallback;
    }

    Assets assets() {
        return assets;
    }

    /** A cached copy of the texture whose alpha follows each pixel's brightness, scaled by {@code strength}. */
    Optional<Texture> faint(String id, float strength) {
        // Example: pixel 0x80FF4020 at strength 0.5 has brightness 255 from its red channel and
        // alpha 128/255. So 255 × 0.502 × 0.5 rounds to 64, and the pixel becomes 0x40FF4020; the
        // colour channels are kept.
        return faint.computeIfAbsent(id + "#" + strength, k -> assets.texture(id).map(t -> {
            int[] argb = new int[t.argb().length];
            for (int i = 0; i < argb.length; i++) {
                int c = t.argb()[i];
                int bright = Math.max((c >> 16) & 0xFF, Math.max((c >> 8) & 0xFF, c & 0xFF));
                // The unsigned shift keeps the source alpha in 0..255 even when its top bit is
                // set.
                int alpha = Math.round(bright * ((c >>> 24) / 255f) * strength);
                argb[i] = (alpha << 24) | (c & 0x00FFFFFF);
            }
            return new Texture(t.id() + "#swirl", t.width(), t.height(), argb, t.frameHeight(), t.frames(), t.frameTicks(),
                    t.interpolate());
        }));
    }

    Optional<JsonObject> data(String path) {
        return json.computeIfAbsent("data:" + path, k -> object(assets.data(path)));
    }

    Optional<JsonObject> asset(String path) {
        return json.computeIfAbsent("assets:" + path, k -> object(assets.json(path)));
    }

    private static Optional<JsonObject> object(Optional<JsonElement> e) {
        // JSON that is absent or not an object, such as an array, yields empty.
        return e.filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject);
    }
}
