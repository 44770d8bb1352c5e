/*
 * Hands out model part trees from the entityModels JSON section, one instance per Assets, held in
 * a weakly keyed shared map. get normalises the layer name through key(), parses the entry with
 * ModelPart.layer on first request, and caches the result, absence included.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @mc.behavior exposes the {@code entityModels} section of the asset dump. Keys are {@code namespace:model#part}; each entry parses into a {@link ModelPart}.
 */
public final class ModelLayers {

    /**
     * Values keep only the JSON section, not the Assets, so a cached entry does not hold its own
     * key reachable.
     */
    private static final Map<Assets, ModelLayers> SHARED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One shared instance per {@link Assets}.
     *
     * @mc.implNote a {@code WeakHashMap}, not a pin, so sections of discarded assets do not accumulate.
     */
    public static ModelLayers of(Assets assets) { return SHARED.computeIfAbsent(assets, ModelLayers::new); }

    private final JsonObject section;
    private final Map<String, Optional<ModelPart>> parsed = new ConcurrentHashMap<>();

    public ModelLayers(Assets assets) {
        // A missing or non-object section becomes an empty object, so every lookup then comes back
        // empty.
        this(assets.dump("entityModels").filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).orElseGet(JsonObject::new));
    }

    public ModelLayers(JsonObject section) { this.section = section; }

    /** The model part for a layer (its main part), built once; empty when this capture has no such layer. */
    public Optional<ModelPart> get(String layer) {
        return parsed.computeIfAbsent(key(layer), k -> {
            JsonElement e = section.get(k);
            // Wrapped in Optional because ConcurrentHashMap cannot store null, so a missing layer
            // is cached like a hit.
            return e != null && e.isJsonObject() ? Optional.of(ModelPart.layer(e.getAsJsonObject())) : Optional.empty();
        });
    }

    /**
     * Reads the raw section and skips the parse cache.
     */
    public boolean has(String layer) { return section.has(key(layer)); }

    /**
     * {@code namespace:model#part} addresses one part; without a {@code #part} the {@code main} part is meant.
     */
    static String key(String layer) {
        // For example, "ns:pig" becomes "ns:pig#main" before namespacing.
        String named = layer.indexOf('#') < 0 ? layer + "#main" : layer;
        return Ids.namespaced(named);
    }
}
