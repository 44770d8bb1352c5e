/*
 * The world builder layer between the sectioned snapshot and the cut: it fills the fluid bodies the
 * capture left hollow. A capture keeps only the blocks that show, so a lake holds its surface water
 * and its bed but nothing in between, and the translucent surface would open onto the void. Here an
 * empty cell becomes a source block of water or lava when, in its column, the nearest captured
 * block above it is that fluid and a captured block lies somewhere below it. CapturedColumns gives
 * the per-section column facts the test needs; each section's fill is computed once, kept as a
 * SectionFill, and answered from there by stateAt, forEachBlockIn and forEachBlock. Sections the
 * capture skipped entirely, deep inside a body, are listed at construction so forEachSection
 * reports them. The fill states are added to the palette when the snapshot has none.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.BlockState;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

/**
 * A {@link RenderWorld} whose hollow fluid bodies are filled with source blocks; everything else
 * is the wrapped world's.
 */
final class FilledWorld implements RenderWorld {

    private static final String WATER = "minecraft:water[level=0]";
    private static final String LAVA = "minecraft:lava[level=0]";
    private static final int CELLS = Section.SIZE * Section.SIZE * Section.SIZE;

    private final RenderWorld world;
    private final List<String> palette;
    private final CapturedColumns columns;
    /** The fluid kind of each palette id, fill states included. */
    private final byte[] fluid;
    private final int water;
    private final int lava;
    /** Keys of uncaptured sections that hold fill, sorted. */
    private final long[] hollow;
    /** Fills worked out so far, only non-empty ones. */
    private final Map<Long, SectionFill> fills = new ConcurrentHashMap<>();

    private FilledWorld(RenderWorld world, List<String> palette, byte[] fluid, int water, int lava) {
        this.world = world;
        this.palette = palette;
        this.fluid = fluid;
        this.water = water;
        this.lava = lava;
        this.columns = CapturedColumns.of(world, fluid);
        this.hollow = hollow(columns);
    }

    /**
     * Fills {@code sectioned}, which should read by section (see SectionedWorld). The mesher's
     * {@code blocks} are not needed: fluid kinds come from the state names alone, as the
     * capture's own wet test does.
     */
    static FilledWorld of(RenderWorld sectioned, BlockSource blocks) {
        List<String> palette = new ArrayList<>(sectioned.palette());
        int water = fillState(palette, WATER);
        int lava = fillState(palette, LAVA);
        byte[] fluid = new byte[palette.size()];
        for (int i = 0; i < fluid.length; i++) {
            fluid[i] = kind(palette.get(i));
        }
        return new FilledWorld(sectioned, List.copyOf(palette), fluid, water, lava);
    }

    /** The palette id of a fill state, appended when the snapshot does not use it. */
    private static int fillState(List<String> palette, String state) {
        int at = palette.indexOf(state);
        if (at >= 0) return at;
        palette.add(state);
        return palette.size() - 1;
    }

    /**
     * The fluid a captured block stands for: water and lava by name, and the blocks that only
     * live under water (waterlogged ones, kelp, seagrass, bubble columns) as water.
     */
    static byte kind(String state) {
        BlockState parsed = BlockState.parse(state);
        return switch (parsed.path()) {
            case "water", "bubble_column", "kelp", "kelp_plant", "seagrass", "tall_seagrass" -> CapturedColumns.WATER;
            case "lava" -> CapturedColumns.LAVA;
            default -> parsed.is("waterlogged") ? CapturedColumns.WATER : CapturedColumns.DRY;
        };
    }

    /**
     * Uncaptured sections between captured ones of the same column where some column has a
     * fluid above and a captured block below.
     */
    private static long[] hollow(CapturedColumns columns) {
        long[] keys = columns.keys();
        long[] water = new long[4], lava = new long[4], below = new long[4];
        long[] out = new long[16];
        int count = 0;
        // Keys sort by y first, so one pass per captured section looks at the gap below it in its
        // own column, down to the nearest captured section there.
        for (long key : keys) {
            int sx = RenderWorld.sectionX(key), sy = RenderWorld.sectionY(key), sz = RenderWorld.sectionZ(key);
            for (int y = sy - 1; y >= columns.minSy() && !columns.captured(sx, y, sz); y--) {
                columns.above(sx, y, sz, water, lava);
                columns.below(sx, y, sz, below);
                boolean any = false;
                for (int w = 0; w < 4; w++) any |= ((water[w] | lava[w]) & below[w]) != 0;
                if (!any) continue;
                if (count == out.length) out = Arrays.copyOf(out, count * 2);
                out[count++] = RenderWorld.sectionKey(sx, y, sz);
            }
        }
        long[] sorted = Arrays.copyOf(out, count);
        Arrays.sort(sorted);
        return sorted;
    }

    /** The fill of one section, {@link SectionFill#EMPTY} when it has none. */
    SectionFill fill(int sx, int sy, int sz) {
        long key = RenderWorld.sectionKey(sx, sy, sz);
        int index = columns.indexOf(sx, sy, sz);
        if (index >= 0) {
            // The memo spares captured sections without fill the map lookup on every empty cell.
            byte known = columns.fill(index);
            if (known == CapturedColumns.NO_FILL) return SectionFill.EMPTY;
            if (known == CapturedColumns.FILL) return fills.computeIfAbsent(key, k -> compute(sx, sy, sz, true));
            SectionFill computed = compute(sx, sy, sz, true);
            if (!computed.isEmpty()) fills.putIfAbsent(key, computed);
            columns.fill(index, !computed.isEmpty());
            return computed;
        }
        if (Arrays.binarySearch(hollow, key) < 0) return SectionFill.EMPTY;
        return fills.computeIfAbsent(key, k -> compute(sx, sy, sz, false));
    }

    /** Walks each column of the section top-down, carrying the kind of the nearest block above. */
    private SectionFill compute(int sx, int sy, int sz, boolean captured) {
        int[] own = new int[CELLS];
        Arrays.fill(own, -1);
        if (captured) {
            world.forEachBlockIn(sx, sy, sz, (x, y, z, state) -> own[RenderWorld.localIndex(x, y, z)] = state);
        }
        long[] waterAbove = new long[4], lavaAbove = new long[4], below = new long[4];
        columns.above(sx, sy, sz, waterAbove, lavaAbove);
        columns.below(sx, sy, sz, below);
        int[] cells = new int[CELLS];
        Arrays.fill(cells, -1);
        for (int column = 0; column < 256; column++) {
            byte kind = CapturedColumns.bit(waterAbove, column) ? CapturedColumns.WATER
                    : CapturedColumns.bit(lavaAbove, column) ? CapturedColumns.LAVA : CapturedColumns.DRY;
            int lowest = Section.SIZE;
            for (int y = 0; y < Section.SIZE; y++) {
                if (own[y << 8 | column] >= 0) {
                    lowest = y;
                    break;
                }
            }
            boolean floorBelow = CapturedColumns.bit(below, column);
            for (int y = Section.SIZE - 1; y >= 0; y--) {
                int state = own[y << 8 | column];
                if (state >= 0) {
                    kind = state < fluid.length ? fluid[state] : CapturedColumns.DRY;
                } else if (kind != CapturedColumns.DRY && (floorBelow || lowest < y)) {
                    cells[y << 8 | column] = kind == CapturedColumns.WATER ? water : lava;
                }
            }
        }
        return SectionFill.of(cells, palette.size());
    }

    @Override
    public List<String> palette() {
        return palette;
    }

    @Override
    public int stateAt(int x, int y, int z) {
        int state = world.stateAt(x, y, z);
        return state != UNKNOWN ? state : fill(x >> 4, y >> 4, z >> 4).stateAt(RenderWorld.localIndex(x, y, z));
    }

    @Override
    public void forEachSection(LongConsumer section) {
        // Merges the two sorted key lists, so keys still come once each and in order.
        long[] captured = columns.keys();
        int i = 0, j = 0;
        while (i < captured.length || j < hollow.length) {
            if (j == hollow.length || i < captured.length && captured[i] < hollow[j]) {
                section.accept(captured[i++]);
            } else {
                section.accept(hollow[j++]);
            }
        }
    }

    @Override
    public void forEachBlockIn(int sx, int sy, int sz, BlockVisitor visitor) {
        SectionFill fill = fill(sx, sy, sz);
        if (fill.isEmpty()) {
            world.forEachBlockIn(sx, sy, sz, visitor);
            return;
        }
        // Captured cells and fill cells are merged in local index order.
        int[] own = new int[CELLS];
        Arrays.fill(own, -1);
        world.forEachBlockIn(sx, sy, sz, (x, y, z, state) -> own[RenderWorld.localIndex(x, y, z)] = state);
        int bx = sx << 4, by = sy << 4, bz = sz << 4;
        for (int local = 0; local < CELLS; local++) {
            int state = own[local] >= 0 ? own[local] : fill.stateAt(local);
            if (state >= 0) visitor.block(bx + (local & 15), by + (local >> 8), bz + (local >> 4 & 15), state);
        }
    }

    @Override
    public void forEachBlock(BlockVisitor visitor) {
        world.forEachBlock(visitor);
        // Then the fill cells, section by section.
        forEachSection(key -> {
            int sx = RenderWorld.sectionX(key), sy = RenderWorld.sectionY(key), sz = RenderWorld.sectionZ(key);
            SectionFill fill = fill(sx, sy, sz);
            for (int local = fill.next(0); local < CELLS; local = fill.next(local + 1)) {
                visitor.block((sx << 4) + (local & 15), (sy << 4) + (local >> 8), (sz << 4) + (local >> 4 & 15), fill.stateAt(local));
            }
        });
    }

    @Override
    public String world() {
        return world.world();
    }

    @Override
    public String dimension() {
        return world.dimension();
    }

    @Override
    public long time() {
        return world.time();
    }

    @Override
    public long gameTick() {
        return world.gameTick();
    }

    @Override
    public Box focus() {
        return world.focus();
    }

    @Override
    public Box bounds() {
        return world.bounds();
    }

    @Override
    public List<String> biomes() {
        return world.biomes();
    }

    @Override
    public int biomeAt(int x, int y, int z) {
        return world.biomeAt(x, y, z);
    }

    @Override
    public int lightAt(int x, int y, int z) {
        return world.lightAt(x, y, z);
    }

    @Override
    public List<BlockEntityData> blockEntities() {
        return world.blockEntities();
    }

    @Override
    public List<EntityData> entities() {
        return world.entities();
    }

    @Override
    public FarTerrain far() {
        return world.far();
    }
}
