/*
 * Computes a per-position jitter for plants and similar blocks. of(String) maps a block's Ids.path
 * name to a Shift recipe: blocks in XYZ move horizontally and drop by their listed scale, blocks
 * in XZ move only horizontally, blocks also in NARROW move half as far, and all others get NONE.
 * Shift.shift derives the offsets from VariantChoice.positionSeed, so a position always gets the
 * same result and a recipe can be cached and reused.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.Ids;

import java.util.Map;
import java.util.Set;

/**
 * Position-dependent random offset of plants and similar blocks.
 */
final class PlantOffset {

    /**
     * Blocks that also shift downward; the value scales the drop, so short_grass sinks by up to
     * 0.2.
     */
    private static final Map<String, Float> XYZ = Map.of("short_grass", .2f, "fern", .2f, "short_dry_grass", .2f, "tall_dry_grass", .2f, "small_dripleaf", .1f);

    private static final Set<String> XZ = Set.of("mangrove_propagule", "tall_seagrass", "dandelion", "golden_dandelion", "torchflower", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "wither_rose", "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony", "tall_grass", "large_fern", "pitcher_plant", "bamboo_sapling", "bamboo", "warped_roots", "nether_sprouts", "crimson_roots", "pointed_dripstone", "sulfur_spike", "hanging_roots", "open_eyeblossom", "closed_eyeblossom");

    /**
     * Both names also appear in XZ; here their horizontal clamp is 0.125 instead of 0.25.
     */
    private static final Set<String> NARROW = Set.of("pointed_dripstone", "sulfur_spike");

    private PlantOffset() {
    }

    /**
     * Convenience for a single lookup; callers can also call {@link #of(String)} once and keep the {@link Shift}.
     *
     * @return the offsets (x, y, z)
     */
    static float[] of(String block, int x, int z) {
        // Allocates a fresh array on every call; callers handling many positions avoid this by
        // keeping the Shift from of(String).
        var out = new float[3];
        of(block).shift(x, z, out);
        return out;
    }

    /** The offset recipe of a block, safe to cache. */
    static Shift of(String block) {
        var name = Ids.path(block);
        var drop = XYZ.get(name);
        if (drop == null && !XZ.contains(name))
            return Shift.NONE;
        // drop stays null for blocks that are only in XZ, which turns off the vertical shift.
        return new Shift(true, drop, NARROW.contains(name) ? .125 : .25);
    }

    /**
     * Offset recipe: horizontal shift clamped to {@code max}, optional downward shift scaled by {@code drop}. Seeded from the
     * position, so the result is deterministic.
     */
    record Shift(boolean moves, Float drop, double max) {
        static final Shift NONE = new Shift(false, null, 0);

        /** The offsets for the position, written into {@code out}. */
        void shift(int x, int z, float[] out) {
            if (!moves) {
                // Zeroed explicitly because the same out array may be reused between calls.
                out[0] = out[1] = out[2] = 0;
                return;
            }
            // y is passed as 0, so blocks stacked in one column get the same offset.
            var seed = VariantChoice.positionSeed(x, 0, z);
            // Separate nibbles of the seed give the offsets: 0..15 maps to -0.25..0.25. Nibble 15
            // gives 0.25, which is clamped to 0.125 for narrow blocks. The z offset reads the
            // nibble at bit 8.
            var ox = Math.clamp(((seed & 0xf) / 15f - .5) * .5, -max, max);
            var oz = Math.clamp(((seed >> 8 & 0xf) / 15f - .5) * .5, -max, max);
            // The shift only goes down: nibble 0 gives -drop and nibble 15 gives 0, so for
            // short_grass nibble 0 yields -0.2.
            var oy = drop == null ? 0 : ((seed >> 4 & 0xf) / 15f - 1) * drop;
            out[0] = (float) ox;
            out[1] = oy;
            out[2] = (float) oz;
        }
    }

}
