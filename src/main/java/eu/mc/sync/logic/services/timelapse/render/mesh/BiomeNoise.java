/*
 * The game's biome-info noise: one octave of 2D simplex noise whose permutation table is shuffled
 * by a java.util.Random seeded with 2345, the fixed seed the game uses, so the swamp grass patches
 * fall where they do in the game. The generator is drawn from in the game's order: three offset
 * doubles (unused by this lookup but consumed all the same), then the 256 swaps.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import java.util.Random;

/** 2D simplex noise over a seeded permutation, values roughly in -1..1. */
final class BiomeNoise {

    /** The noise swamp grass colour switches on. */
    static final BiomeNoise BIOME_INFO = new BiomeNoise(new Random(2345L));

    private static final int[][] GRADIENT = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};
    private static final double SQRT_3 = Math.sqrt(3.0);
    private static final double F2 = 0.5 * (SQRT_3 - 1.0);
    private static final double G2 = (3.0 - SQRT_3) / 6.0;

    private final int[] p = new int[256];

    private BiomeNoise(Random random) {
        // The x, y and z offsets the game draws first; only their draws matter here.
        random.nextDouble();
        random.nextDouble();
        random.nextDouble();
        for (int i = 0; i < 256; i++) {
            p[i] = i;
        }
        for (int i = 0; i < 256; i++) {
            int j = random.nextInt(256 - i);
            int swap = p[i];
            p[i] = p[i + j];
            p[i + j] = swap;
        }
    }

    /** The noise at (x, z). */
    double get(double x, double z) {
        // Skew to the simplex grid, find the cell and which of its two triangles holds the point.
        double skew = (x + z) * F2;
        int i = floor(x + skew);
        int j = floor(z + skew);
        double unskew = (i + j) * G2;
        double x0 = x - (i - unskew);
        double y0 = z - (j - unskew);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2;
        double y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0 + 2.0 * G2;
        double y2 = y0 - 1.0 + 2.0 * G2;
        int ii = i & 0xFF;
        int jj = j & 0xFF;
        int g0 = p(ii + p(jj)) % 12;
        int g1 = p(ii + i1 + p(jj + j1)) % 12;
        int g2 = p(ii + 1 + p(jj + 1)) % 12;
        return 70.0 * (corner(g0, x0, y0) + corner(g1, x1, y1) + corner(g2, x2, y2));
    }

    private int p(int index) {
        return p[index & 0xFF];
    }

    private static double corner(int gradient, double x, double y) {
        double t = 0.5 - x * x - y * y;
        if (t < 0.0) {
            return 0.0;
        }
        t *= t;
        return t * t * (GRADIENT[gradient][0] * x + GRADIENT[gradient][1] * y);
    }

    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
