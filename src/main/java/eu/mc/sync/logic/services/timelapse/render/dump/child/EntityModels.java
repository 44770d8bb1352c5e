/*
 * Builds the entityModels section. It takes the map of layer definitions from the client, bakes
 * each one and converts the baked part tree into nested maps, with the texture size taken from the
 * definition's material. part recurses through the children and keeps only values that differ from
 * the defaults. Readers must therefore assume pivot and rotation 0, scale 1, visible true and
 * skipDraw false when a key is absent. polygon turns each cube face into a list of five-number
 * vertices.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entity geometry: every layer definition of the jar, baked once and written as a tree of parts. Per
 * part: pivot, rotation and scale where they differ from the defaults, visibility flags, the quads with
 * vertices as [x, y, z, u, v], and the named children.
 */
final class EntityModels {

    private EntityModels() {}

    static Map<String, Object> dump() {
        Map<?, ?> roots = (Map<?, ?>) Mc.call(Mc.cls("client.model.geom.LayerDefinitions"), "createRoots");
        Map<String, Object> layers = new TreeMap<>();
        for (Map.Entry<?, ?> e : roots.entrySet()) {
            Object definition = e.getValue();
            // the texture size comes from the layer's material
            Object material = Mc.get(definition, "material");
            Map<String, Object> layer = new TreeMap<>();
            layer.put("textureSize", List.of(Mc.get(material, "xTexSize"), Mc.get(material, "yTexSize")));
            layer.put("root", part(Mc.call(definition, "bakeRoot")));
            // Layers are keyed by the definition key as text, so the TreeMap sorts them by that
            // text.
            layers.put(e.getKey().toString(), layer);
        }
        return layers;
    }

    static Map<String, Object> part(Object part) {
        Map<String, Object> out = new TreeMap<>();
        float x = Mc.getFloat(part, "x");
        float y = Mc.getFloat(part, "y");
        float z = Mc.getFloat(part, "z");
        // Omitted only when all three are zero; a pivot of (0, 24, 0) is written in full.
        if (x != 0 || y != 0 || z != 0) {
            out.put("pivot", List.of(x, y, z));
        }
        float xRot = Mc.getFloat(part, "xRot");
        float yRot = Mc.getFloat(part, "yRot");
        float zRot = Mc.getFloat(part, "zRot");
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            out.put("rotation", List.of(xRot, yRot, zRot));
        }
        float xScale = Mc.getFloat(part, "xScale");
        float yScale = Mc.getFloat(part, "yScale");
        float zScale = Mc.getFloat(part, "zScale");
        // Scale defaults to 1, not 0, so (1, 1, 1) is omitted and (1, 2, 1) is written.
        if (xScale != 1 || yScale != 1 || zScale != 1) {
            out.put("scale", List.of(xScale, yScale, zScale));
        }
        if (!(boolean) Mc.get(part, "visible")) {
            out.put("visible", false);
        }
        if ((boolean) Mc.get(part, "skipDraw")) {
            out.put("skipDraw", true);
        }
        List<Object> quads = new ArrayList<>();
        // The polygons of all cubes go into one flat quads list; which cube a quad came from is
        // not kept.
        for (Object cube : (List<?>) Mc.get(part, "cubes")) {
            Object polygons = Mc.get(cube, "polygons");
            for (int i = 0; i < Array.getLength(polygons); i++) {
                quads.add(polygon(Array.get(polygons, i)));
            }
        }
        if (!quads.isEmpty()) {
            out.put("quads", quads);
        }
        // Children are keyed by part name and converted depth first; an empty children map leaves
        // the key out.
        Map<?, ?> children = (Map<?, ?>) Mc.get(part, "children");
        if (!children.isEmpty()) {
            Map<String, Object> kids = new TreeMap<>();
            for (Map.Entry<?, ?> e : children.entrySet()) {
                kids.put((String) e.getKey(), part(e.getValue()));
            }
            out.put("children", kids);
        }
        return out;
    }

    /** One polygon: a list of vertices, vertex = [x, y, z, u, v]. */
    private static List<Object> polygon(Object polygon) {
        Object vertices = Mc.call(polygon, "vertices");
        List<Object> quad = new ArrayList<>();
        for (int i = 0; i < Array.getLength(vertices); i++) {
            Object v = Array.get(vertices, i);
            quad.add(List.of(Mc.call(v, "x"), Mc.call(v, "y"), Mc.call(v, "z"), Mc.call(v, "u"), Mc.call(v, "v")));
        }
        return quad;
    }
}
