/*
 * Answers per-state block queries for the mesher: models come from BlockModels at the given
 * position, and light levels come from the assets' lightEmission dump. Two concurrent maps memoise
 * by state string. One holds the emission level. The other holds the parsed BlockState paired with
 * its offset, which face skipping and position offsets both reuse. Models are never cached here;
 * each block call reaches BlockModels.forState.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.model.BlockModels;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link BlockSource} backed by {@link BlockModels} and the assets'
 * light-emission table. Light emission and parsed states are memoised per
 * state string.
 */
public final class ModelBlockSource implements BlockSource {

    private final BlockModels models;
    private final JsonObject emission;
    private final Map<String, Integer> lightEmission = new ConcurrentHashMap<>();
    private final Map<String, Parsed> parsed = new ConcurrentHashMap<>();

    public ModelBlockSource(BlockModels models, Assets assets) {
        this.models = models;
        // A missing or non-object dump becomes an empty object, so every later emission lookup
        // yields 0.
        this.emission = assets.dump("lightEmission").filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject).orElseGet(JsonObject::new);
    }

    @Override
    public BakedBlock block(String state, int x, int y, int z) {
        return models.forState(state, x, y, z);
    }

    @Override
    public int lightEmission(String state) {
        // computeIfAbsent reads and parses each distinct state string once; the map is concurrent,
        // so meshing threads can share this source.
        return lightEmission.computeIfAbsent(state, this::readLightEmission);
    }

    @Override
    public boolean skipsFace(String state, String neighbour, Face face) {
        return BlockModels.skipsFaceAgainst(parsed(state).state(), parsed(neighbour).state(), face);
    }

    @Override
    public void offset(String state, int x, int y, int z, float[] out) {
        parsed(state).offset().at(x, z, out);
    }

    private Parsed parsed(String state) {
        Parsed known = parsed.get(state);
        // A plain get avoids computeIfAbsent once a state is known; a miss falls through to
        // computeIfAbsent, which keeps a single Parsed per key.
        return known != null ? known : parsed.computeIfAbsent(state, Parsed::of);
    }

    private record Parsed(BlockState state, BlockModels.Offset offset) {
        static Parsed of(String text) {
            BlockState state = BlockState.parse(text);
            // The offset is derived from the block name alone, so states differing only in
            // properties share it.
            return new Parsed(state, BlockModels.offsetOf(state.block()));
        }
    }

    private int readLightEmission(String state) {
        BlockState parsed = BlockState.parse(state);
        JsonElement entry = this.emission.get(parsed.block());
        if (entry == null) {
            return 0;
        }
        // An entry is either one number for every state of the block, or an object with a
        // properties list and a values table keyed by those properties.
        if (entry.isJsonPrimitive()) {
            return entry.getAsInt();
        }
        JsonObject table = entry.getAsJsonObject();
        StringBuilder key = new StringBuilder();
        for (JsonElement property : table.getAsJsonArray("properties")) {
            String name = property.getAsString();
            if (key.length() > 0) {
                key.append(',');
            }
            // The key follows the table's property order, for example properties [lit, level] with
            // values true and 3 give "lit=true,level=3".
            key.append(name).append('=').append(parsed.get(name));
        }
        JsonElement value = table.getAsJsonObject("values").get(key.toString());
        // A property combination absent from values counts as no emission.
        return value == null ? 0 : value.getAsInt();
    }
}
