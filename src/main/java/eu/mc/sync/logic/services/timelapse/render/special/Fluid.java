/*
 * Works out what fluid a block state string holds and caches the answer per string. Names are
 * parsed through BlockState: water and lava read their level, a fixed set of underwater plants and
 * bubble columns always count as full water, and any other block is water only when it is
 * waterlogged. Amounts run 1 to 8, and ownHeight turns an amount into a fraction of a block.
 */
package eu.mc.sync.logic.services.timelapse.render.special;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public record Fluid(Fluid.Type type, int amount, boolean falling) {

    public enum Type { WATER, LAVA }

    /** The fluid in a block state, by block name or waterlogging; {@code null} for none. */
    public static Fluid of(String state) {
        if (state == null) {
            return null;
        }
        // A stored NONE means the state was already parsed and holds no fluid, so it is not parsed
        // again.
        Object known = KNOWN.get(state);
        if (known == null) {
            Fluid fluid = parse(state);
            known = fluid == null ? NONE : fluid;
            KNOWN.putIfAbsent(state, known); // a race just parses twice
        }
        return known == NONE ? null : (Fluid) known;
    }

    /**
     * A cache in front of the parse, including the negative case: the fluid of
     * a state never changes.
     */
    private static final Map<String, Object> KNOWN = new ConcurrentHashMap<>();
    /**
     * A sentinel is needed because ConcurrentHashMap does not accept null values.
     */
    private static final Object NONE = new Object();

    private static Fluid parse(String state) {
        BlockState parsed = BlockState.parse(state);
        return switch (parsed.path()) {
            case "water" -> fromLevel(Type.WATER, parsed.getInt("level", 0));
            case "lava" -> fromLevel(Type.LAVA, parsed.getInt("level", 0));
            case "bubble_column", "kelp", "kelp_plant", "seagrass", "tall_seagrass" ->
                    new Fluid(Type.WATER, 8, false);
            // Waterlogged blocks count as full, still water.
            default -> parsed.is("waterlogged") ? new Fluid(Type.WATER, 8, false) : null;
        };
    }

    private static Fluid fromLevel(Type type, int level) {
        // Level 0 is a full source, 8 or more is a full falling column, and levels 1 to 7 shrink
        // the amount: level 3 gives 8 - 3 = 5.
        if (level == 0) {
            return new Fluid(type, 8, false);
        }
        if (level >= 8) {
            return new Fluid(type, 8, true);
        }
        return new Fluid(type, 8 - level, false);
    }

    /** The height of this block's own fluid, as a fraction of the block. */
    public float ownHeight() {
        // A full amount of 8 gives 8 / 9 ≈ 0.889, so even full fluid stays below the block top.
        return amount / 9F;
    }
}
