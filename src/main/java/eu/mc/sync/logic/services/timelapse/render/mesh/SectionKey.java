/*
 * Builds a cache key for a section bake by feeding its coordinates, the smooth flag and every
 * state, light and biome value the bake reads into two independent 64-bit mixing chains. Palette
 * and biome ids are replaced by the name hashes the caller passes, such as those nameHashes
 * produces, so keys do not depend on id numbering. Inputs are read in a fixed y, z, x order, so
 * the same world content always yields the same key.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A 128-bit hash of what one section's bake reads: its position, the block
 * states within two cells of it, the light within one cell, the sampled biome
 * cells, and whether smooth lighting is on.
 */
record SectionKey(long high, long low) {

    /**
     * With a 16-block section, margin 2 hashes 20 * 20 * 20 = 8000 states and margin 1 hashes 18 *
     * 18 * 18 = 5832 light values.
     */
    private static final int STATE_MARGIN = 2;
    private static final int LIGHT_MARGIN = 1;
    private static final int BIOME_MARGIN = 2;

    /** 64-bit FNV-1a hashes of the UTF-8 palette names. */
    static long[] nameHashes(List<String> names) {
        long[] hashes = new long[names.size()];
        for (int i = 0; i < hashes.length; i++) {
            long hash = 0xcbf29ce484222325L;
            for (byte b : names.get(i).getBytes(StandardCharsets.UTF_8)) {
                // Bytes are masked to 0 to 255 before the xor, so negative UTF-8 bytes do not
                // sign-extend into the upper bits.
                hash = (hash ^ (b & 0xFFL)) * 0x100000001b3L;
            }
            hashes[i] = hash;
        }
        return hashes;
    }

    static SectionKey of(RenderWorld world, Section section, long[] stateHashes,
                         long[] biomeHashes, boolean smooth) {
        Hasher hasher = new Hasher();
        hasher.add(section.sx);
        hasher.add(section.sy);
        hasher.add(section.sz);
        // Smooth and flat bakes of the same section get different keys.
        hasher.add(smooth ? 1 : 0);

        int x0 = section.minX();
        int y0 = section.minY();
        int z0 = section.minZ();
        int size = Section.SIZE;

        for (int y = y0 - STATE_MARGIN; y < y0 + size + STATE_MARGIN; y++)
            for (int z = z0 - STATE_MARGIN; z < z0 + size + STATE_MARGIN; z++)
                for (int x = x0 - STATE_MARGIN; x < x0 + size + STATE_MARGIN; x++) {
                int state = world.stateAt(x, y, z);
                // Absent states, with negative ids, hash as 0.
                hasher.add(state < 0 ? 0 : stateHashes[state]);
            }
        for (int y = y0 - LIGHT_MARGIN; y < y0 + size + LIGHT_MARGIN; y++)
            for (int z = z0 - LIGHT_MARGIN; z < z0 + size + LIGHT_MARGIN; z++)
                for (int x = x0 - LIGHT_MARGIN; x < x0 + size + LIGHT_MARGIN; x++) {
                // Raw light values go in, including -1 for cells without recorded light.
                hasher.add(world.lightAt(x, y, z));
            }
        // Biomes are sampled on a 4-block grid.
        for (int y = y0; y < y0 + size; y += 4)
            for (int z = (z0 - BIOME_MARGIN) & ~3; z < z0 + size + BIOME_MARGIN; z += 4)
                for (int x = (x0 - BIOME_MARGIN) & ~3; x < x0 + size + BIOME_MARGIN; x += 4) {
                int biome = world.biomeAt(x, y, z);
                // Biome ids outside the hash table count as 0.
                hasher.add(biome >= 0 && biome < biomeHashes.length ? biomeHashes[biome] : 0);
            }

        return new SectionKey(hasher.high, hasher.low);
    }

    private static final class Hasher {
        long high = 0x9e3779b97f4a7c15L;
        long low = 0xc2b2ae3d27d4eb2fL;

        void add(long value) {
            // The low lane mixes the value with a constant added, so the lanes differ for equal
            // input; the rotate-and-multiply chain makes each result depend on every earlier add
            // and its order.
            high = Long.rotateLeft(high ^ mix(value), 27) * 0x9e3779b97f4a7c15L + 0x52dce729L;
            low = Long.rotateLeft(low ^ mix(value + 7146057691288625177L), 31) * 0xc2b2ae3d27d4eb2fL
                    + 0x38495ab5L;
        }

        private static long mix(long value) {
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            value *= 0xc4ceb9fe1a85ec53L;
            value ^= value >>> 33;
            return value;
        }
    }
}
