/*
 * Approximates the convex hull of the focused blocks and entity hitboxes by its support points
 * along 256 fixed directions, for use as camera framing corners. held feeds every qualifying block
 * cube or entity box into a Reach, which keeps, per direction, the corner that reaches furthest;
 * for bounded focus boxes, blocks are first reduced per column to their lowest and highest cell.
 * The resulting point list is deduplicated. union merges several such lists, and of falls back to
 * the focus box corners when nothing qualifies.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Focus outline: the extreme points of the focus block cubes and the entity boxes along a fixed
 * set of directions — a directional-support approximation of their hull that tightens as the
 * direction count grows.
 */
public final class Outline {

    /** support directions: more narrow the gap between polytope and true hull. */
    static final int DIRECTIONS = 256;

    /**
     * Built once at class load and shared by every Reach, so all outlines use the same directions
     * and can be merged by union.
     */
    private static final double[][] SPHERE = sphere();

    /** default entity hitboxes as (width, height), for every entity not listed in {@link #SIZES}. */
    private static final double[] DEFAULT_SIZE = {0.6, 1.95};

    /** entity hitboxes as (width, height) that differ from {@link #DEFAULT_SIZE}. */
    private static final Map<String, double[]> SIZES = Map.ofEntries(
            Map.entry("minecraft:camel", new double[]{1.7, 2.375}),
            Map.entry("minecraft:camel_husk", new double[]{1.7, 2.375}),
            Map.entry("minecraft:creaking", new double[]{0.9, 2.7}),
            Map.entry("minecraft:elder_guardian", new double[]{2, 2}),
            Map.entry("minecraft:end_crystal", new double[]{2, 2}),
            Map.entry("minecraft:ender_dragon", new double[]{16, 8}),
            Map.entry("minecraft:enderman", new double[]{0.6, 2.9}),
            Map.entry("minecraft:ghast", new double[]{4, 4}),
            Map.entry("minecraft:giant", new double[]{3.6, 12}),
            Map.entry("minecraft:happy_ghast", new double[]{4, 4}),
            Map.entry("minecraft:iron_golem", new double[]{1.4, 2.7}),
            Map.entry("minecraft:ravager", new double[]{1.95, 2.2}),
            Map.entry("minecraft:sniffer", new double[]{1.9, 1.75}),
            Map.entry("minecraft:warden", new double[]{0.9, 2.9}),
            Map.entry("minecraft:wither", new double[]{0.9, 3.5}),
            Map.entry("minecraft:wither_skeleton", new double[]{0.7, 2.4}));

    /** slime and magma cube hitbox edge per size step. */
    private static final double SLIME_STEP = 0.52;

    private Outline() {
    }

    /**
     * Selects the focus outline, or the focus box corners when nothing is held, for camera framing.
     */
    public static List<double[]> of(RenderWorld world, Integer cutAboveY, boolean entities) {
        List<double[]> held = held(world, cutAboveY, entities);
        // An empty result means no block or entity qualified, and then the possibly cut focus box
        // frames the camera instead.
        return held.isEmpty() ? corners(world.focus(), cutAboveY) : held;
    }

    /**
     * Held support points only, empty when nothing stands — for aggregating partial outlines
     * with {@link #union}.
     */
    public static List<double[]> held(RenderWorld world, Integer cutAboveY, boolean entities) {
        Box focus = world.focus();
        Reach reach = new Reach();
        // Focus boxes of bounded footprint and height collect per-column lowest and highest blocks
        // instead of sweeping every cell: only a column's top and bottom cells can be extremes.
        // Larger focus boxes fall back to per-cell sweeps.
        Columns columns = Columns.fits(focus) ? new Columns(focus) : null;
        world.forEachFocusBlock((bx, by, bz, state) -> {
            // Blocks outside the focus box or above the cut layer are ignored; a null cutAboveY
            // means no cut.
            if (inside(focus, bx, by, bz) && (cutAboveY == null || by <= cutAboveY)) {
                if (columns != null) {
                    columns.add(bx, by, bz);
                } else {
                    reach.box(bx, by, bz, bx + 1, by + 1, bz + 1);
                }
            }
        });
        if (columns != null) {
            columns.reachInto(reach);
        }
        if (entities) {
            for (EntityData entity : world.entities()) {
                // An entity counts when the block containing its position is inside the focus box;
                // for example, with cutAboveY 64, entities with y up to 65 still count.
                if (inside(focus, Math.floor(entity.x()), Math.floor(entity.y()), Math.floor(entity.z()))
                        && (cutAboveY == null || entity.y() <= cutAboveY + 1L)) {  // feet at most on the
                    double[] size = size(entity);                                  // cut layer's top face
                    double half = size[0] / 2;
                    // The hitbox is centred on x and z and rises from the feet at y by its height.
                    reach.box(entity.x() - half, entity.y(), entity.z() - half,
                            entity.x() + half, entity.y() + size[1], entity.z() + half);
                }
            }
        }
        // A Reach that saw no boxes yields an empty list rather than a list of null points.
        return reach.empty() ? List.of() : reach.outline();
    }

    /**
     * Union of several outlines: the support points of all parts, reduced to the extremes over
     * the shared direction set.
     */
    public static List<double[]> union(List<List<double[]>> outlines) {
        Reach reach = new Reach();
        for (List<double[]> outline : outlines) {
            for (double[] point : outline) {
                // Each point enters as a zero-size box, so it competes for every direction with
                // its own coordinates.
                reach.box(point[0], point[1], point[2], point[0], point[1], point[2]);
            }
        }
        return reach.empty() ? List.of() : reach.outline();
    }

    /**
     * Per-column lowest and highest held block, relative to the focus minimum corner, packed as
     * two 16-bit halves; {@link #EMPTY} marks columns without blocks.
     */
    private static final class Columns {

        /** memory guard: at most 4096×4096 footprint columns may take the sweep (64 MB of ints). */
        private static final long MAX_COLUMNS = 1 << 24;

        private static final int EMPTY = -1;

        private final Box focus;
        private final int sizeZ;
        private final int[] extremes;                 // (bottom | top << 16) per footprint column

        static boolean fits(Box focus) {
            // Long arithmetic keeps the footprint product from overflowing before the comparison
            // with 16,777,216 columns. The height limit keeps every dy at most 0xFFFE, so both
            // halves fit in 16 bits and a packed value never equals EMPTY, which has all bits set.
            long columns = (long) (focus.maxX() - focus.minX() + 1) * (focus.maxZ() - focus.minZ() + 1);
            return columns <= MAX_COLUMNS && focus.maxY() - focus.minY() < 0xFFFF;
        }

        Columns(Box focus) {
            this.focus = focus;
            this.sizeZ = focus.maxZ() - focus.minZ() + 1;
            this.extremes = new int[(focus.maxX() - focus.minX() + 1) * sizeZ];
            // Every column starts as EMPTY so add can tell a first block from later ones.
            Arrays.fill(extremes, EMPTY);
        }

        void add(int x, int y, int z) {
            // Columns are stored x-major, with one run of sizeZ entries per x.
            int column = (x - focus.minX()) * sizeZ + (z - focus.minZ());
            int dy = y - focus.minY();
            int known = extremes[column];
            if (known == EMPTY) {
                extremes[column] = dy | (dy << 16);
            } else {
                // The top half is read with an unsigned shift because a top of 0x8000 or more
                // makes the packed int negative.
                int min = Math.min(known & 0xFFFF, dy), max = Math.max(known >>> 16, dy);
                extremes[column] = min | (max << 16);
            }
        }

        void reachInto(Reach reach) {
            for (int column = 0; column < extremes.length; column++) {
                int known = extremes[column];
                if (known != EMPTY) {
                    // Inverts the x-major index back to world x and z; the stored halves are
                    // offsets from focus.minY().
                    int x = focus.minX() + column / sizeZ, z = focus.minZ() + column % sizeZ;
                    reach.column(x, focus.minY() + (known & 0xFFFF), focus.minY() + (known >>> 16), z);
                }
            }
        }
    }

    // true when the position lies inside the (inclusive) focus box
    private static boolean inside(Box box, double x, double y, double z) {
        // Takes doubles so floored entity positions are tested the same way as block coordinates.
        return x >= box.minX() && x <= box.maxX() && y >= box.minY() && y <= box.maxY()
                && z >= box.minZ() && z <= box.maxZ();
    }

    /**
     * The entity's hitbox extent as {@code [width, height]}: sized by the {@code Size} tag for
     * slimes and magma cubes, else from {@link #SIZES} or {@link #DEFAULT_SIZE}.
     */
    static double[] size(EntityData entity) {
        String type = entity.type();
        if ("minecraft:slime".equals(type) || "minecraft:magma_cube".equals(type)) {
            // The Size tag counts from 0, so Size 0 gives a 0.52 cube and Size 3 a 2.08 cube; a
            // missing tag counts as one step.
            int steps = entity.data() != null && entity.data().has("Size")
                    ? entity.data().get("Size").getAsInt() + 1 : 1;
            return new double[]{SLIME_STEP * steps, SLIME_STEP * steps};
        }
        // Types not listed in SIZES get DEFAULT_SIZE.
        return SIZES.getOrDefault(type, DEFAULT_SIZE);
    }

    /** sampled extreme corners of the support polytope. */
    private static final class Reach {

        /**
         * best[i] is the largest dot product seen for SPHERE[i], and found[i] is the point that
         * reached it.
         */
        private final double[] best = new double[SPHERE.length];
        private final double[][] found = new double[SPHERE.length][];

        Reach() {
            // Starting at the lowest double makes the first box win every direction.
            Arrays.fill(best, -Double.MAX_VALUE);
        }

        void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            for (int i = 0; i < SPHERE.length; i++) {
                double[] d = SPHERE[i];
                // For direction d, the box corner furthest along d takes the max on each axis
                // where d is positive and the min otherwise; a zero component ties, and the min is
                // picked.
                double x = d[0] > 0 ? maxX : minX, y = d[1] > 0 ? maxY : minY, z = d[2] > 0 ? maxZ : minZ;
                double reach = x * d[0] + y * d[1] + z * d[2];
                // Strict comparison keeps the earlier point on ties.
                if (reach > best[i]) {
                    best[i] = reach;
                    found[i] = new double[]{x, y, z};
                }
            }
        }

        /** a footprint column candidate: only corners of its top and bottom can be extremes. */
        void column(int x, int minY, int maxY, int z) {
            for (int i = 0; i < SPHERE.length; i++) {
                double[] d = SPHERE[i];
                // Treats the column as one box from the bottom block's lower face to the top
                // block's upper face; its corners are corners of the bottom and top cubes, so no
                // cell in between can be a strict extreme.
                double cx = d[0] > 0 ? x + 1 : x, cy = d[1] > 0 ? maxY + 1 : minY, cz = d[2] > 0 ? z + 1 : z;
                double reach = cx * d[0] + cy * d[1] + cz * d[2];
                if (reach > best[i]) {
                    best[i] = reach;
                    found[i] = new double[]{cx, cy, cz};
                }
            }
        }

        boolean empty() {
            // Any box sets every direction, so checking the first slot is enough.
            return found[0] == null;
        }

        List<double[]> outline() {
            // Directions often share a corner. Coordinates wrapped as lists compare by value, and
            // the linked set keeps first-seen order, so at most 256 distinct points come back.
            Set<List<Double>> distinct = new LinkedHashSet<>();
            List<double[]> outline = new ArrayList<>();
            for (double[] point : found) {
                if (distinct.add(List.of(point[0], point[1], point[2]))) {
                    outline.add(point);
                }
            }
            return outline;
        }
    }

    /**
     * The focus box's eight corners, with the upper side clipped at {@code cutAboveY + 1}
     * (but never below the box's minimum Y).
     */
    public static List<double[]> corners(Box box, Integer cutAboveY) {
        // cutAboveY + 1 is computed in long so Integer.MAX_VALUE cannot wrap. Example: a box
        // spanning Y 0..100 with cut 50 gives top 51, while a cut of -10 gives top 0 and flattens
        // the box.
        int top = cutAboveY == null ? box.maxY() + 1 : (int) Math.max(box.minY(), Math.min(cutAboveY + 1L, box.maxY() + 1L));
        List<double[]> corners = new ArrayList<>(8);
        // Bit 0 of corner picks the X side, bit 1 the Y side and bit 2 the Z side; upper sides add
        // 1 because a block spans [n, n+1).
        for (int corner = 0; corner < 8; corner++) {
            corners.add(new double[]{
                    (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (corner & 2) == 0 ? box.minY() : top,
                    (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1});
        }
        return corners;
    }

    /** near-uniform directions on the sphere. */
    private static double[][] sphere() {
        double[][] directions = new double[DIRECTIONS][];
        // Golden-angle spiral: y steps evenly from 1 - 1/256 down to -(1 - 1/256), and each point
        // is turned about 2.4 radians further round, which spreads the directions near-uniformly.
        double golden = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < DIRECTIONS; i++) {
            double y = 1 - 2 * (i + 0.5) / DIRECTIONS;
            double ring = Math.sqrt(1 - y * y);
            directions[i] = new double[]{ring * Math.cos(golden * i), y, ring * Math.sin(golden * i)};
        }
        return directions;
    }
}
