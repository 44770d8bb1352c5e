/*
 * Builds the blockTints section: for every registered block whose default state has tint sources,
 * one entry per tint index, keyed by the block's registry key. Sources are identified by class.
 * Each known factory is called once and its result class is mapped to the factory name, so later
 * sources are named by matching their class. Biome-driven factories yield only a source name and
 * kind; all others are evaluated per state into hex colors.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tint sources per block, one entry per tint index of the default state. Biome dependent sources come
 * back as a marker with the factory name and the biome kind; the others are baked as fixed colors per
 * state. A source class no known factory produced is reported by its class name.
 */
final class BlockTints {

    /** Tint source factory name to the biome color kind it reads. */
    private static final Map<String, String> BIOME_KINDS = Map.of(
            "grass", "grass",
            "grassBlock", "grass",
            "doubleTallGrass", "grass",
            "sugarCane", "grass",
            "foliage", "foliage",
            "dryFoliage", "dry_foliage",
            "water", "water",
            "waterParticles", "water"
    );

    private BlockTints() {}

    static Map<String, Object> dump() {
        Class<?> sources = Mc.cls("client.color.block.BlockTintSources");
        Map<Class<?>, String> factories = new HashMap<>();
        for (String name : List.of("grass", "grassBlock", "doubleTallGrass", "sugarCane", "foliage",
                "dryFoliage", "water", "waterParticles", "redstone", "stem")) {
            // putIfAbsent keeps the first name when several factories return the same class, so
            // list order decides which name is reported.
            factories.putIfAbsent(Mc.call(sources, name).getClass(), name);
        }
        // Both constant variants are probed because they may return different classes; either one
        // maps to "constant".
        factories.putIfAbsent(Mc.call(sources, "constant", 0, 0).getClass(), "constant");
        factories.putIfAbsent(Mc.call(sources, "constant", 0).getClass(), "constant");

        Object colors = Mc.call(Mc.cls("client.color.block.BlockColors"), "createDefault");
        Object blocks = Mc.registry("BLOCK");

        Map<String, Object> out = new TreeMap<>();
        for (Object block : (Iterable<?>) blocks) {
            List<?> tints = (List<?>) Mc.call(colors, "getTintSources", States.defaultState(block));
            // Blocks without tint sources are left out of the section entirely.
            if (tints == null || tints.isEmpty()) {
                continue;
            }
            List<Object> layers = new ArrayList<>();
            for (int index = 0; index < tints.size(); index++) {
                // A class no factory produced maps to null here, and tint then reports it by its
                // class name.
                layers.add(tint(block, index, colors, factories.get(tints.get(index).getClass())));
            }
            out.put(Mc.key(blocks, block), layers);
        }
        return out;
    }

    private static Map<String, Object> tint(Object block, int index, Object colors, String factory) {
        Map<String, Object> out = new TreeMap<>();
        Object source = Mc.call(colors, "getTintSource", States.defaultState(block), index);
        String kind = factory == null ? null : BIOME_KINDS.get(factory);
        out.put("source", factory != null ? factory : source.getClass().getName());
        if (kind != null) {
            out.put("kind", kind);
            return out;
        }
        // not biome dependent: the color per state
        out.put("kind", "fixed");
        // Each state's color comes from that state's own source at the same index, not from the
        // default state's source.
        out.put("color", States.table(block, state ->
                hex((int) Mc.call(Mc.call(colors, "getTintSource", state, index), "color", state))));
        // For constant sources, the per-state table is replaced by one color taken from the
        // default state.
        if ("constant".equals(factory)) {
            Object state = States.defaultState(block);
            out.put("color", hex((int) Mc.call(source, "colorInWorld", state, null, null)));
        }
        return out;
    }

    /** "#rrggbb", alpha dropped. */
    static String hex(int argb) {
        // Masks to the low 24 bits, so 0xFF91BD59 gives #91bd59; %06x keeps leading zeros, so
        // 0x0000FF gives #0000ff.
        return String.format("#%06x", argb & 0xFFFFFF);
    }
}
