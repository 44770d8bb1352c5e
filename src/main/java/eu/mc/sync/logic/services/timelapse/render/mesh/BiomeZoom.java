/*
 * Chooses the biome cell a block reads its biome from. cellOf shifts the block by 2 and splits it
 * into a 4-block parent cell and a fraction. It scores each of the eight surrounding cell corners
 * by a squared distance in which the corner is displaced by a pseudo-random offset derived from
 * the seed and that corner. It returns the nearest corner in block coordinates.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

/**
 * Seeded biome-zoom jitter: maps a block to the 4x4x4 biome cell whose randomly offset corner is
 * nearest to it. A zero seed disables the jitter.
 */
final class BiomeZoom {

    private static final long MULTIPLIER = 6364136223846793005L;
    private static final long INCREMENT = 1442695040888963407L;

    private final long seed;

    BiomeZoom(long seed) {
        this.seed = seed;
    }

    boolean jitters() {
        return seed != 0L;
    }

    /**
     * Writes the jittered cell coordinate for block (x, y, z) into {@code out} (length 3): the
     * corner of the eight surrounding cells with the smallest jittered distance.
     */
    void cellOf(int x, int y, int z, int[] out) {
        if (seed == 0L) {
            out[0] = x;
            out[1] = y;
            out[2] = z;
            return;
        }
        // Example: x = 5 gives absX 3, parent 0, fraction 0.75; x = 1 gives absX -1, and the
        // arithmetic shift and mask then give parent -1 and fraction 0.75.
        int absX = x - 2;
        int absY = y - 2;
        int absZ = z - 2;
        int parentX = absX >> 2;
        int parentY = absY >> 2;
        int parentZ = absZ >> 2;
        double fractX = (absX & 3) / 4.0;
        double fractY = (absY & 3) / 4.0;
        double fractZ = (absZ & 3) / 4.0;
        int nearest = 0;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // Bit 2 of i picks the x corner, bit 1 the y corner and bit 0 the z corner; the far corner
        // on an axis is parent + 1, so the offset to it is fraction - 1.
        for (int i = 0; i < 8; i++) {
            boolean xEven = (i & 4) == 0;
            boolean yEven = (i & 2) == 0;
            boolean zEven = (i & 1) == 0;
            double distance = fiddledDistance(
                    xEven ? parentX : parentX + 1,
                    yEven ? parentY : parentY + 1,
                    zEven ? parentZ : parentZ + 1,
                    xEven ? fractX : fractX - 1,
                    yEven ? fractY : fractY - 1,
                    zEven ? fractZ : fractZ - 1);
            // The strict comparison keeps the lowest i on a tie.
            if (nearestDistance > distance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        // The chosen cell is shifted back to block coordinates, always a multiple of 4.
        out[0] = ((nearest & 4) == 0 ? parentX : parentX + 1) << 2;
        out[1] = ((nearest & 2) == 0 ? parentY : parentY + 1) << 2;
        out[2] = ((nearest & 1) == 0 ? parentZ : parentZ + 1) << 2;
    }

    private double fiddledDistance(int cx, int cy, int cz, double dx, double dy, double dz) {
        // The corner coordinates are mixed in twice; the y and z offsets each take one further
        // step mixed with the seed.
        long r = next(seed, cx);
        r = next(r, cy);
        r = next(r, cz);
        r = next(r, cx);
        r = next(r, cy);
        r = next(r, cz);
        double fiddleX = fiddle(r);
        r = next(r, seed);
        double fiddleY = fiddle(r);
        r = next(r, seed);
        double fiddleZ = fiddle(r);
        // A squared distance suffices because the values are only compared with each other.
        return square(dz + fiddleZ) + square(dy + fiddleY) + square(dx + fiddleX);
    }

    private static long next(long r, long c) {
        r *= r * MULTIPLIER + INCREMENT;
        return r + c;
    }

    private static double fiddle(long r) {
        // Ten bits of r give 0 to 1023, so each offset lies in [-0.45, 0.45).
        return ((int) ((r >> 24) & 1023) / 1024.0 - 0.5) * 0.9;
    }

    private static double square(double value) {
        return value * value;
    }
}
