/*
 * Builds a fixed star field once and answers whether a view direction lands on a star. The
 * constructor draws candidate points, keeps those in a shell and projects them to unit directions.
 * It then indexes each star into grid cells, so that hit tests only the stars listed under the
 * direction's own cell. column and row map a direction to its cell the same way in both places,
 * which is what lets the lookup find stars lying near cell edges.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The sky's stars: up to 1500 quads drawn once from a fixed-seed random stream and laid on a sphere,
 * each facing the centre and turned by its own angle. A 128x64 grid over longitude and latitude keeps
 * the per-direction test to the quads near it: each star is listed in its own cell and the neighbouring
 * ones, and stars near the poles in every column of their rows.
 */
final class Stars {
    static final long SEED = 10_842L;
    static final int TRIES = 1500;
    /** The radius of the sphere the quads are laid on. */
    private static final float DISTANCE = 100;
    private static final int COLUMNS = 128, ROWS = 64;

    /** Per quad: centre | first tangent axis | second tangent axis | cos/sin of the turn | the size. */
    private final float[][] stars;
    private final int[][] grid = new int[COLUMNS * ROWS][];

    Stars() {
        Random random = new Random(SEED);
        List<float[]> kept = new ArrayList<>();
        for (int i = 0; i < TRIES; i++) {
            // Each try takes x, y, z and size from the stream before the rejection test, but takes
            // the turn only for kept stars, so this order of draws fixes the exact field.
            float x = random.nextFloat() * 2 - 1, y = random.nextFloat() * 2 - 1, z = random.nextFloat() * 2 - 1;
            float size = 0.15f + random.nextFloat() * 0.1f;
            float length2 = x * x + y * y + z * z;
            // Keeps points strictly inside the unit ball but outside radius 0.1, so the
            // normalisation below never divides by a tiny length.
            if (length2 <= 0.010000001f || length2 >= 1) continue;
            float length = (float) Math.sqrt(length2);
            double turn = random.nextDouble() * (float) Math.PI * 2;
            kept.add(star(x / length, y / length, z / length, size, (float) turn));
        }
        stars = kept.toArray(new float[0][]);
        List<List<Integer>> cells = new ArrayList<>(COLUMNS * ROWS);
        for (int i = 0; i < COLUMNS * ROWS; i++) cells.add(new ArrayList<>());
        for (int i = 0; i < stars.length; i++) {
            float[] s = stars[i];
            int column = column(s[0], s[2]), row = row(s[1]);
            // Rows 0, 1, 62 and 63 crowd the longitudes together, so stars there are listed in
            // every column of the neighbouring rows.
            boolean polar = row <= 1 || row >= ROWS - 2;
            for (int eachRow = row - 1; eachRow <= row + 1; eachRow++) {
                if (eachRow < 0 || eachRow >= ROWS) continue;
                for (int eachColumn = polar ? 0 : -1; eachColumn <= (polar ? COLUMNS - 1 : 1); eachColumn++) {
                    int wrapped = polar ? eachColumn : Math.floorMod(column + eachColumn, COLUMNS);
                    cells.get(eachRow * COLUMNS + wrapped).add(i);
                }
            }
        }
        for (int i = 0; i < grid.length; i++) grid[i] = cells.get(i).stream().mapToInt(Integer::intValue).toArray();
    }

    private static float[] star(float nx, float ny, float nz, float size, float turn) {
        float dx = -nx, dy = -ny, dz = -nz;  // forward, towards the centre
        // With forward d, the axis is (dz, 0, -dx): horizontal and perpendicular to d.
        float ax = dz, az = -dx;             // up × forward, normalised: the first tangent axis
        float length = (float) Math.sqrt(ax * ax + az * az);
        ax /= length;
        az /= length;
        // The second axis is forward × first axis, which completes a frame on the quad's plane.
        float bx = dy * az, by = dz * ax - dx * az, bz = -dy * ax;
        return new float[]{nx, ny, nz, ax, 0, az, bx, by, bz, (float) Math.cos(turn), (float) Math.sin(turn), size};
    }

    private static int column(float x, float z) {
        // Longitude mapped to [0, 1]. x = 1, z = 0 gives column 64; x = -1, z = 0 gives 1.0, which
        // is capped to column 127.
        double longitude = Math.atan2(z, x) / (Math.PI * 2) + 0.5;
        return Math.min(COLUMNS - 1, (int) (longitude * COLUMNS));
    }
    private static int row(float y) {
        // y = 0 lands in row 32; y = 1 gives 1.0, which is capped to row 63.
        double latitude = Math.asin(Math.max(-1.0f, Math.min(1.0f, y))) / Math.PI + 0.5;
        return Math.min(ROWS - 1, (int) (latitude * ROWS));
    }

    int count() {
        return stars.length;
    }

    /** Whether the direction crosses any star quad listed in its cell: the ray's point on each quad's
     *  plane at DISTANCE, expressed in the quad's turned tangent axes and tested against its size. */
    boolean hit(float dx, float dy, float dz) {
        for (int index : grid[row(dy) * COLUMNS + column(dx, dz)]) {
            float[] s = stars[index];
            float n = dx * s[0] + dy * s[1] + dz * s[2];
            // A star on the far side of the sky cannot be hit.
            if (n <= 0) continue;
            // Scales the ray so that it reaches the quad's plane, which sits DISTANCE from the
            // centre along the star's direction.
            float t = DISTANCE / n;
            float wx = dx * t - s[0] * DISTANCE, wy = dy * t - s[1] * DISTANCE, wz = dz * t - s[2] * DISTANCE;
            float a = wx * s[3] + wy * s[4] + wz * s[5], b = wx * s[6] + wy * s[7] + wz * s[8];
            float u = a * s[9] - b * s[10], v = a * s[10] + b * s[9];
            // The size acts as the half-width of the turned square, so a quad spans 0.3 to 0.5
            // across.
            if (Math.abs(u) <= s[11] && Math.abs(v) <= s[11]) return true;
        }
        return false;
    }
}
