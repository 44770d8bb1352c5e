/*
 * Builds vertical skirt quads down the outer faces of the scene box's border columns, from each
 * column's ground block down to one shared floor. The constructor scans each border column once
 * and keeps those with a full block at or below the cutaway. It then derives the floor from their
 * lowest full blocks and walks every kept column without a mesh, recording the ground block and
 * tint each run starts from. chunk replays one run from that snapshot, so runs built separately
 * give the same quads as mesh.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.Arrays;

/**
 * A skirt hanging from the border columns of the scene box down to a common floor: the ground block's texture for
 * the first {@link #TOPSOIL} blocks below it, {@link #STONE} further down. Columns are split into runs of
 * {@link #chunk} columns that {@link #chunk(int, Mesh)} builds independently.
 */
final class EdgeSkirt {

    /** How far the floor may sit below the typical column's lowest full block. */
    static final int MAX_DROP = 8;

    /** How many blocks below a ground block keep its texture before stone takes over. */
    static final int TOPSOIL = 3;

    /** Default number of columns per run. */
    static final int CHUNK = 256;

    /**
     * Baked once in the constructor and drawn untinted for every painted cell deeper than TOPSOIL
     * below its ground block.
     */
    private static final String STONE = "minecraft:stone";
    /**
     * Visiting order of the sides, which fixes the column order and so which ground block is
     * carried from one column to the next.
     */
    private static final Face[] SIDES = {Face.NORTH, Face.SOUTH, Face.WEST, Face.EAST};

    private final SceneBlocks blocks;
    private final BiomeTints tints;
    private final int cutAboveY;
    private final int chunk;
    private final Box box;
    /** Parallel arrays of the border columns that have ground. */
    private final int[] xs;
    private final int[] zs;
    private final byte[] sides;
    /**
     * Lowest y any column paints down to; 0 when there are no columns, where it is never read.
     */
    private final int floor;
    private final BakedBlock stone;
    /** Each run's ground block and tint, carried in from the columns before it. */
    private final BakedBlock[] chunkSoil;
    private final int[] chunkTint;

    EdgeSkirt(SceneBlocks blocks, BiomeTints tints, int cutAboveY) {
        this(blocks, tints, cutAboveY, CHUNK);
    }

    EdgeSkirt(SceneBlocks blocks, BiomeTints tints, int cutAboveY, int chunk) {
        this.blocks = blocks;
        this.tints = tints;
        this.cutAboveY = cutAboveY;
        // Clamped to at least 1 because chunks() and the pre-pass divide and take remainders by
        // it.
        this.chunk = Math.max(1, chunk);
        this.box = blocks.world().bounds();
        // Collect the border columns with ground; their lowest full blocks set the floor.
        int[] xs = new int[64];
        int[] zs = new int[64];
        byte[] sides = new byte[64];
        int[] lows = new int[64];
        int count = 0;
        for (Face side : SIDES) {
            // North and south run along x at a fixed z; west and east run along z at a fixed x. A
            // corner column is visited once per side, so both its outer faces get a skirt.
            boolean alongX = side.dz != 0;
            int from = alongX ? box.minX() : box.minZ();
            int to = alongX ? box.maxX() : box.maxZ();
            for (int along = from; along <= to; along++) {
                int x = alongX ? along : side.dx > 0 ? box.maxX() : box.minX();
                int z = alongX ? (side.dz > 0 ? box.maxZ() : box.minZ()) : along;
                int lowest = lowest(x, z);
                if (lowest == -1) continue;
                // All four parallel arrays grow together by doubling, so their indexes stay
                // aligned.
                if (count == xs.length) {
                    xs = Arrays.copyOf(xs, count * 2);
                    zs = Arrays.copyOf(zs, count * 2);
                    sides = Arrays.copyOf(sides, count * 2);
                    lows = Arrays.copyOf(lows, count * 2);
                }
                xs[count] = x;
                zs[count] = z;
                sides[count] = (byte) side.ordinal();
                lows[count] = lowest;
                count++;
            }
        }
        this.xs = Arrays.copyOf(xs, count);
        this.zs = Arrays.copyOf(zs, count);
        this.sides = Arrays.copyOf(sides, count);
        // Only the filled part of lows is passed, so unused zero slots cannot pull down the median
        // that floor sorts for.
        this.floor = count == 0 ? 0 : floor(Arrays.copyOf(lows, count), box.minY());
        this.stone = count == 0 ? null : blocks.source().block(STONE, 0, 0, 0);
        // Ceiling division: 600 columns with chunk 256 give 3 runs, the last holding 88 columns.
        int chunks = (count + this.chunk - 1) / this.chunk;
        this.chunkSoil = new BakedBlock[chunks];
        this.chunkTint = new int[chunks];
        Carry carry = new Carry();
        for (int i = 0; i < count; i++) {
            // Snapshot the carry before each run's first column, so chunk(c) starts where the
            // earlier columns left off; run 0 starts with no ground block and white tint.
            if (i % this.chunk == 0) {
                chunkSoil[i / this.chunk] = carry.soil;
                chunkTint[i / this.chunk] = carry.tint;
            }
            column(i, carry, null);
        }
    }

    /** The whole skirt in one Mesh — the same quads {@link #chunk} emits, run after run. */
    void mesh(Mesh out) {
        for (int c = 0, chunks = chunks(); c < chunks; c++) chunk(c, out);
    }

    int chunks() {
        return (xs.length + chunk - 1) / chunk;
    }

    /** Builds the skirt from column {@code c * chunk} for at most {@code chunk} columns into {@code out}. */
    void chunk(int c, Mesh out) {
        Carry carry = new Carry();
        carry.soil = chunkSoil[c];
        carry.tint = chunkTint[c];
        // c must lie in [0, chunks()); the last run stops at the final column.
        for (int i = c * chunk, end = Math.min(xs.length, (c + 1) * chunk); i < end; i++) column(i, carry, out);
    }

    /**
     * Paints one column's skirt — or, with {@code out == null}, only updates the carried ground block and tint.
     */
    private void column(int i, Carry carry, Mesh out) {
        int x = xs[i];
        int z = zs[i];
        Face side = Face.of(sides[i]);
        // Outer face coordinate on the column's side: east at x + 1, west at x, south at z + 1,
        // north at z.
        float plane = side.dx > 0 ? x + 1 : side.dx < 0 ? x : side.dz > 0 ? z + 1 : z;
        float a0 = side.dx != 0 ? z : x;
        BakedBlock soil = null;
        int tint = 0xFFFFFF;
        int depth = 0; // blocks already painted below the ground block
        // Scans top-down to the floor, so a ground block found above sets the texture for the
        // empty cells beneath it.
        for (int y = Math.min(box.maxY(), cutAboveY); y >= floor; y--) {
            int state = blocks.state(x, y, z);
            if (state == -1) {
                // An empty cell under ground: painted while it has no light value, otherwise the skirt ends here.
                if (out != null && soil != null) {
                    // The first TOPSOIL empty cells use the ground model's downward quads and
                    // tint, deeper ones stone: with ground at 64, cells 63 to 61 take its texture
                    // and 60 down to the floor take stone.
                    if (blocks.world().lightAt(x, y, z) != -1) soil = null;
                    else if (++depth <= TOPSOIL) draw(soil, Face.DOWN, side, plane, a0, y + 1, y, tint, out);
                    else draw(stone, Face.NORTH, side, plane, a0, y + 1, y, 0xFFFFFF, out);
                }
                continue;
            }
            if (blocks.fullBlock(state)) {
                String name = blocks.stateString(state);
                // Wood, planks and leaves take the ground block carried from earlier instead of their own texture.
                if (standsOnGround(name)) {
                    // The carried block may still be null in the first columns, and then nothing
                    // hangs below this one.
                    soil = carry.soil;
                    tint = carry.tint;
                } else {
                    soil = blocks.source().block(name, x, y, z);
                    tint = tints.tint(soil.tint(), x, y, z);
                    carry.soil = soil;
                    carry.tint = tint;
                }
                // Restarting the count gives each new ground block its own TOPSOIL band.
                depth = 0;
            } else {
                // A partial block leaves nothing to hang below it.
                soil = null;
            }
        }
    }

    /** The ground block and tint carried along the columns. */
    private static final class Carry {
        BakedBlock soil;
        int tint = 0xFFFFFF;
    }

    /** Whether the block id is wood, planks or leaves, which stand on the ground rather than being ground. */
    private static boolean standsOnGround(String state) {
        int bracket = state.indexOf('[');
        // Drops block-state properties, so minecraft:oak_log[axis=y] is tested as
        // minecraft:oak_log.
        String id = bracket < 0 ? state : state.substring(0, bracket);
        return id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_stem") || id.endsWith("_hyphae") || id.endsWith("_planks") || id.endsWith("_leaves");
    }

    /** The quads of {@code model} culled toward {@code face}, drawn upright at a grid plane with the vertical span in world y. */
    private static void draw(BakedBlock model, Face face, Face side, float plane, float a0, float top, float bottom, int tint, Mesh out) {
        for (BakedQuad quad : model.quads()) {
            // Only quads culled toward the requested face are drawn; a model with none draws
            // nothing here.
            if (quad.cullFace() != face) continue;
            // top and bottom become the b range, which keeps the texture's top edge at the cell's
            // top.
            FaceTexture.draw(quad, face, side, plane, a0, a0 + 1, top, bottom, tint, out);
        }
    }

    /** The lowest full block of the column at or below the cutaway, or -1 if there is none. */
    private int lowest(int x, int z) {
        int lowest = -1;
        // Each full block overwrites the result while stepping down, so the last one seen is the
        // lowest.
        for (int y = Math.min(box.maxY(), cutAboveY); y >= box.minY(); y--) {
            int state = blocks.state(x, y, z);
            if (state != -1 && blocks.fullBlock(state)) lowest = y;
        }
        return lowest;
    }

    private static int floor(int[] lows, int minY) {
        Arrays.sort(lows);
        int typical = lows[lows.length / 2];
        // The floor sits at most MAX_DROP below the upper median, never below the lowest low or
        // the box: lows 40, 60, 62, 63, 70 give median 62, 62 - 8 = 54, floor 54.
        return Math.max(minY, Math.max(lows[0], typical - MAX_DROP));
    }

}
