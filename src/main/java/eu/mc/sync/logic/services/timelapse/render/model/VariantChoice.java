/*
 * Picks which weighted variant each part of a block state shows, reproducibly per position.
 * positionSeed mixes the coordinates into a seed, setSeed scrambles it into a 48-bit state, and
 * next, nextInt and nextLong advance that state. at draws one pick per part, while plain repeats
 * the non-multipart path for the first part using only local variables. pick maps a draw onto
 * cumulative weights. Each generator lives for a single call, so calls share no state.
 */
package eu.mc.sync.logic.services.timelapse.render.model;

import eu.mc.sync.logic.services.timelapse.render.api.BlockState;

import java.util.List;

/**
 * Position-seeded choices from weighted variant lists, using a 48-bit linear congruential generator seeded from the block
 * position, so the same position always gets the same variant.
 */
final class VariantChoice {

    private static final long MULTIPLIER = 0x5deece66dL;
    /**
     * Keeps the state at 48 bits after every step.
     */
    private static final long MASK = (1L << 48) - 1;

    private long seed;

    private VariantChoice(long seed) {
        setSeed(seed);
    }

    /** The first entry of every part. */
    static int[] first(BlockStateDefinition.Selection selection) {
        // The array is zero-filled, so every part selects index 0 without any draw.
        return new int[selection.parts().size()];
    }

    /**
     * Picks each part's weighted entry deterministically. Multipart selections reseed the generator with the same seed for
     * every part; otherwise one generator is used for all parts.
     * The upper half of a double block is seeded with the lower half's position.
     *
     * @return the chosen index into each of the selection's parts
     */
    static int[] at(BlockStateDefinition.Selection selection, BlockState state, int x, int y, int z) {
        var parts = selection.parts();
        var chosen = new int[parts.size()];
        // Both halves of a double block then seed from the same position and pick the same index.
        y = "upper".equals(state.get("half")) ? y - 1 : y;
        var random = new VariantChoice(positionSeed(x, y, z));
        // For multipart the generator is reset before each part, so every part sees the same first
        // draw; otherwise successive parts take successive draws.
        var blockSeed = selection.multipart() ? random.nextLong() : 0L;
        for (var part = 0; part < parts.size(); part++) {
            var alternatives = parts.get(part);
            if (selection.multipart())
                random.setSeed(blockSeed);
            // A part with a single entry draws nothing, so in the non-multipart case it does not
            // advance the generator for later parts.
            chosen[part] = alternatives.size() == 1 ? 0 : pick(alternatives, random.nextInt(totalWeight(alternatives)));
        }
        return chosen;
    }

    /**
     * Allocation-free pick from the first part, with the generator and {@code nextInt} rejection inlined.
     *
     * @return the chosen index into the selection's first part
     */
    static int plain(BlockStateDefinition.Selection selection, BlockState state, int x, int y, int z) {
        var alternatives = selection.parts().get(0);
        if (alternatives.size() == 1)
            return 0;
        y = "upper".equals(state.get("half")) ? y - 1 : y;
        // Inlines setSeed; the result matches at() for the first part of a non-multipart
        // selection.
        var seed = (positionSeed(x, y, z) ^ MULTIPLIER) & MASK;
        var range = totalWeight(alternatives);
        if ((range & range - 1) == 0) {
            seed = seed * MULTIPLIER + 0xbL & MASK;
            // seed >> 17 is the top 31 bits of the 48-bit state, the same value next(31) returns.
            return pick(alternatives, (int) (((long) range * (int) (seed >> 17)) >> 31));
        }
        for (; ; ) {
            seed = seed * MULTIPLIER + 0xbL & MASK;
            var bits = (int) (seed >> 17);
            var value = bits % range;
            if (bits - value + (range - 1) >= 0)
                return pick(alternatives, value);
        }
    }

    /**
     * Mixes a block position into a seed.
     */
    static long positionSeed(int x, int y, int z) {
        // x's product is computed in 32-bit int and wraps before widening, while z's product is
        // computed as a long.
        var seed = (long) (x * 3129871) ^ (long) z * 116129781 ^ y;
        seed = seed * seed * 42317861 + seed * 0xbL;
        return seed >> 16;
    }

    /** Sum of the list's weights. */
    private static int totalWeight(List<Variant> alternatives) {
        var weight = 0;
        for (var alternative : alternatives)
            weight += alternative.weight();
        return weight;
    }

    /** Index of the entry the weighted selection falls into. */
    private static int pick(List<Variant> alternatives, int selection) {
        for (var index = 0; index < alternatives.size(); index++) {
            // Walks the cumulative weights. With weights [1, 3] and selection 2: 2 − 1 = 1 is not
            // negative, then 1 − 3 = −2 is, so index 1 is chosen.
            selection -= alternatives.get(index).weight();
            if (selection < 0)
                return index;
        }
        // Reached only when selection is at least the total weight.
        return alternatives.size() - 1;
    }


    private void setSeed(long value) {
        // XOR with the multiplier and masking give the same state that plain builds inline.
        seed = (value ^ MULTIPLIER) & MASK;
    }

    private int next(int bits) {
        seed = seed * MULTIPLIER + 0xbL & MASK;
        // Returns the top bits of the state by shifting right by 48 − bits, so next(31) drops the
        // low 17 bits.
        return (int) (seed >> 48 - bits);
    }

    private long nextLong() {
        // The second draw is added as a signed int, so when its high bit is set it borrows from
        // the upper half.
        return ((long) next(32) << 32) + next(32);
    }

    private int nextInt(int bound) {
        if ((bound & bound - 1) == 0)
            return (int) ((long) bound * next(31) >> 31);
        for (; ; ) {
            var bits = next(31);
            // bits − value is the start of the block of width bound that holds bits; adding bound
            // − 1 overflows to a negative number when that block is cut off at the int limit.
            var value = bits % bound;
            if (bits - value + (bound - 1) >= 0)  // reject samples from the biased tail
                return value;
        }
    }

}
