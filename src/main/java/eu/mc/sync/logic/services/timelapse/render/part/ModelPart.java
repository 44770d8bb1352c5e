/*
 * Parses entity model JSON into an immutable tree of parts. Each part holds its local pivot,
 * rotation, scale, flags, flattened quads and named children. parse recurses into children in JSON
 * order; LinkedHashMap keeps that order, and ModelDrawer draws in it. find searches descendants by
 * name.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @mc.contract {@code quads} holds {@link #QUAD_FLOATS} floats per quad — four corners × {@code [x, y, z, u, v]}, positions in pixels ({@code 1 / 16} blocks). {@code pivot} / {@code rotation} are the part's own, every child's are its own too.
 */
public record ModelPart(float[] pivot, float[] rotation, float[] scale, boolean visible, boolean skipDraw,
                        List<float[]> quads, Map<String, ModelPart> children) {

    /** 4 corners × {@code (x, y, z, u, v)}. */
    public static final int QUAD_FLOATS = 20;

    /** A layer entry — a bare part tree, or an object holding it under {@code root}. */
    public static ModelPart layer(JsonObject entry) {
        return parse(entry.has(ModelDrawer.ROOT) ? entry.getAsJsonObject(ModelDrawer.ROOT) : entry);
    }

    public static ModelPart parse(JsonObject o) {
        List<float[]> quads = new ArrayList<>();
        if (o.has("quads")) for (JsonElement q : o.getAsJsonArray("quads")) {
            JsonArray corners = q.getAsJsonArray();
            float[] quad = new float[QUAD_FLOATS];
            // Corners past the fourth are ignored. A quad with fewer than four corners keeps zeros
            // in the missing slots. Every corner must carry at least five numbers.
            for (int c = 0; c < 4 && c < corners.size(); c++) {
                JsonArray v = corners.get(c).getAsJsonArray();
                // Corner c fills slots c*5 to c*5+4, so corner 2's u lands at index 13.
                for (int i = 0; i < 5; i++) quad[c * 5 + i] = v.get(i).getAsFloat();
            }
            quads.add(quad);
        }
        Map<String, ModelPart> children = new LinkedHashMap<>();
        if (o.has("children")) for (var child : o.getAsJsonObject("children").entrySet())
            children.put(child.getKey(), parse(child.getValue().getAsJsonObject()));
        // When the key is absent, visible defaults to true and skipDraw to false.
        boolean visible = !o.has("visible") || o.get("visible").getAsBoolean();
        boolean skipDraw = o.has("skipDraw") && o.get("skipDraw").getAsBoolean();
        // The list and map are unmodifiable, but the float arrays inside them stay writable.
        return new ModelPart(Json.triple(o.get("pivot"), 0), Json.triple(o.get("rotation"), 0), Json.triple(o.get("scale"), 1), visible, skipDraw,
            List.copyOf(quads), Collections.unmodifiableMap(children));
    }

    /** The part at {@code name}, searched at any depth, or null. */
    public ModelPart find(String name) {
        // Direct children are checked first, then each child is searched depth-first in order. The
        // part itself is never matched, so a deep hit under an earlier child beats a shallower one
        // under a later child.
        ModelPart direct = children.get(name);
        if (direct != null) return direct;
        for (ModelPart child : children.values()) { ModelPart found = child.find(name); if (found != null) return found; }
        return null;
    }
}
