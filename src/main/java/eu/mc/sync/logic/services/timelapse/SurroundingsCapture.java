/*
 * Captures the world around a recording area at two levels of detail and bundles the result into a
 * Surroundings. capture reads the world's height bounds, builds the near box and checks memory
 * before anything is read. It then fills the per-block near ring through AreaCapture.pass, and
 * outside carves the area's interior out of that ring. Last, far samples one surface column per
 * grid cell from every readable chunk outside the near footprint, and Names interns the block
 * states and biomes that the columns find. The same reader serves both passes, and both passes use
 * the near footprint, so the far grid leaves out what the ring already holds.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.scene.BlockShapes;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Captures the world around a recording area in two detail levels.
 *
 * <p>The near ring (up to {@value #NEAR_BLOCKS} blocks) is captured per block around the area up to
 * the configured radius, with the area's interior carved out. The far terrain is a coarse
 * surface-height grid, one sample every {@link #farStep} blocks; it is left out when the far radius
 * does not exceed the near radius.
 */
final class SurroundingsCapture {

    static final int MAX_RING_BLOCKS = 1_000_000;
    /** Block cap of the near ring window, also used for its memory estimate. */
    static final int NEAR_BLOCKS = 2_000_000;
    /**
     * Shared by the near and far passes; every world read goes through it.
     */
    private final ChunkReader reader;
    /**
     * Consulted once per capture, before any block is read.
     */
    private final AreaCapture.Memory memory;
    SurroundingsCapture(ChunkReader reader, AreaCapture.Memory memory) {
        this.reader = reader;
        this.memory = memory;
    }

    /**
     * The near-ring footprint of a capture area: the area grown horizontally by the radius on every
     * side, but never beyond {@link TimelapseConfig#MAX_EDGE} blocks per edge.
     */
    static Box nearBox(Box area, int radius) {
        // Half of the edge left under MAX_EDGE caps the growth per side. For example, sizeX 1000
        // with radius 32 gives (1024 - 1000) / 2 = 12, so the edge grows to 1024. An area already
        // wider than MAX_EDGE gives a negative value, which is clamped to 0.
        int growX = Math.max(0, Math.min(radius, (TimelapseConfig.MAX_EDGE - area.sizeX()) / 2));
        int growZ = Math.max(0, Math.min(radius, (TimelapseConfig.MAX_EDGE - area.sizeZ()) / 2));
        // Only X and Z grow; the Y range stays the area's until capture replaces it.
        return Box.of(area.minX() - growX, area.minY(), area.minZ() - growZ, area.maxX() + growX, area.maxY(),
            area.maxZ() + growZ);
    }

    /** Grid step of the far terrain: four blocks for far views, two when near. */
    static int farStep(int farRadius) {
        // The boundary is exclusive: farRadius 128 gives step 2, and 129 gives step 4.
        return farRadius > 128 ? 4 : 2;
    }

    /**
     * Captures the surroundings of {@code area}: the near ring and the far terrain per the
     * scene settings. Null when the world cannot be read or the capture does not fit in memory.
     */
    Surroundings capture(String world, Box area, SceneSettings scene, long takenAt) throws InterruptedException {
        // bounds[0] and bounds[1] are used as the world's lower and upper height limits; the near
        // box takes bounds[1] - 1 as its top, so the upper limit is treated as exclusive.
        int[] bounds = reader.heights(world);
        if (bounds == null) {
            return null;
        }
        Box nearFootprint = nearBox(area, scene.radius());
        // The near box starts at the area's floor and is capped both by the world top and by
        // MAX_EDGE blocks of height. For example, minY 60 with bounds[1] 320 gives a top of
        // min(319, 1083) = 319.
        Box nearBox = nearFootprint.withHeights(area.minY(), Math.min(bounds[1] - 1, area.minY() + TimelapseConfig.MAX_EDGE - 1));
        // The number of extra layers under the box that the ring also reads; near lowers the
        // details box by this amount.
        int below = AreaCapture.below(reader, world, nearBox);
        // The check runs before either radius is looked at, so it applies even when radius is 0
        // and no ring would be read.
        if (memory.availableBytes() < 2L * AreaCapture.peakBytes(nearBox, below, NEAR_BLOCKS)) {
            // Skipped unless twice the ring's peak memory is available.
            return null;
        }
        // A radius of 0 leaves the near ring null while the far terrain can still be captured.
        Snapshot near = scene.radius() == 0 ? null : near(world, area, nearBox, below, takenAt);
        // Far receives the footprint with the area's Y range, because it only needs the horizontal
        // extent of the ring to skip it.
        Surroundings.Far far = scene.farRadius() <= scene.radius() ? null
            : far(world, area, nearFootprint, scene.farRadius(), bounds);
        return new Surroundings(takenAt, scene.radius(), scene.farRadius(), near, far);
    }

    /** The per-block ring around the area, the area itself carved out. */
    private Snapshot near(String world, Box area, Box nearBox, int below, long takenAt) throws InterruptedException {
        // The collector stops at NEAR_BLOCKS, the same cap used in the memory estimate above.
        SurfaceCollector collector = new SurfaceCollector(world, nearBox, below, NEAR_BLOCKS);
        // The details box is lowered by below so that it spans the same layers the collector
        // reads.
        CaptureDetails details = new CaptureDetails(
            nearBox.withHeights(nearBox.minY() - below, nearBox.maxY()));
        // One pass fills both the collector and the details.
        AreaCapture.pass(reader, world, collector, details, nearBox.maxY(), Integer.MAX_VALUE);
        // When no chunk of the box was loaded, there is no ring, and Surroundings holds a null
        // near snapshot.
        if (collector.loaded() == 0) {
            return null;
        }
        // The full snapshot is stamped with dimension, game time and biome zoom seed before
        // carving; outside carries these details over unchanged.
        Snapshot all = details.finish(collector.finish(takenAt), reader.dimension(world), reader.gameTime(world), reader.biomeZoomSeed(world));
        return outside(all, area);
    }

    /**
     * Removes every block and block entity inside the area's interior and every entity inside the
     * area from a near capture. Box, palette and order of the kept blocks are untouched.
     */
    static Snapshot outside(Snapshot all, Box area) {
        Box box = all.box();
        // Each block needs four ints (dx, dy, dz, state), so count ends at four times the number
        // of kept blocks, and copyOf trims the array to that length.
        int[] kept = new int[all.blockCount() * 4];
        int count = 0;
        for (int i = 0; i < all.blockCount(); i++) {
            // dx, dy and dz are offsets from the box's minimum corner, so they are turned into
            // world coordinates only for the test and are stored back as offsets.
            int x = box.minX() + all.dx(i);
            int y = box.minY() + all.dy(i);
            int z = box.minZ() + all.dz(i);
            if (!insideArea(area, x, y, z)) {
                kept[count++] = all.dx(i);
                kept[count++] = all.dy(i);
                kept[count++] = all.dz(i);
                kept[count++] = all.state(i);
            }
        }
        SnapshotDetails details = all.details();
        List<BlockEntityData> blockEntities = new ArrayList<>();
        for (BlockEntityData blockEntity : details.blockEntities()) {
            if (!insideArea(area, blockEntity.x(), blockEntity.y(), blockEntity.z())) {
                blockEntities.add(blockEntity);
            }
        }
        List<EntityData> entities = new ArrayList<>();
        for (EntityData entity : details.entities()) {
            // Entities are tested with the plain area.contains and not insideArea, so entities
            // standing on the area's edge columns are removed too. floor keeps negative
            // coordinates in the right block: x = -0.5 goes to -1.
            if (!area.contains((int) Math.floor(entity.x()), (int) Math.floor(entity.y()), (int) Math.floor(entity.z()))) {
                entities.add(entity);
            }
        }
        // The palette, biomes and sections are passed on whole, so states used only by removed
        // blocks stay in the palette.
        return new Snapshot(all.world(), box, all.time(), all.palette(), Arrays.copyOf(kept, count),
            new SnapshotDetails(details.dimension(), details.gameTick(), details.biomeZoomSeed(),
                details.biomes(), details.sections(), blockEntities, entities));
    }

    /**
     * Whether a near block lies in the area's interior; the area's outermost columns on the X and Z
     * edges stay in the ring.
     */
    private static boolean insideArea(Box area, int x, int y, int z) {
        // With minX 10 and maxX 20, a block at x = 10 stays in the ring and one at x = 15 is
        // removed. The Y bounds get no such exemption.
        return area.contains(x, y, z)
            && x != area.minX() && x != area.maxX()
            && z != area.minZ() && z != area.maxZ();
    }

    /** The coarse far terrain: one surface sample per grid step in every readable chunk. */
    private Surroundings.Far far(String world, Box area, Box nearBox, int farRadius, int[] bounds)
        throws InterruptedException {
        int step = farStep(farRadius);
        // Each sample sits offset blocks into its cell, so at step 4 the cell starting at -100 is
        // sampled at x = -98.
        int offset = step / 2;
        // The grid origin is snapped down to a multiple of step, and floorDiv keeps this right for
        // negative coordinates. For example, minX 100 with farRadius 200 and step 4 gives originX
        // -100, and with maxX 199 sizeX is (199 + 200 + 100) / 4 + 1 = 125.
        int originX = Math.floorDiv(area.minX() - farRadius, step) * step;
        int originZ = Math.floorDiv(area.minZ() - farRadius, step) * step;
        int sizeX = (area.maxX() + farRadius - originX) / step + 1;
        int sizeZ = (area.maxZ() + farRadius - originZ) / step + 1;
        int[] top = new int[sizeX * sizeZ];
        int[] state = new int[sizeX * sizeZ];
        int[] water = new int[sizeX * sizeZ];
        int[] biome = new int[sizeX * sizeZ];
        // -1 marks a cell without data: its chunk was unreadable or lies in the near footprint, or
        // its column had no surface; water also stays -1 where no liquid was seen.
        Arrays.fill(top, -1);
        Arrays.fill(state, -1);
        Arrays.fill(water, -1);
        Arrays.fill(biome, -1);
        Names names = new Names();
        // The world coordinate of the last sample column on each axis; it bounds the chunk loops.
        int maxX = originX + (sizeX - 1) * step + offset;
        int maxZ = originZ + (sizeZ - 1) * step + offset;
        // Shifting by 4 gives the chunk index and floors negatives, since the shift is arithmetic;
        // the loops cover only chunks that hold a sample.
        for (int cz = (originZ + offset) >> 4; cz <= maxZ >> 4; cz++) {
            for (int cx = (originX + offset) >> 4; cx <= maxX >> 4; cx++) {
                // Chunks wholly inside the footprint are never read; a chunk the footprint covers
                // only in part is read, and its cells are filtered one by one below.
                if (insideNear(nearBox, cx, cz)) {
                    continue;
                }
                // The chunk is read over the full world height with biomes, so that column can
                // reach the surface and its biome.
                ChunkBlocks chunk = reader.read(world, cx, cz, bounds[0], bounds[1], WorldAccess.Detail.BIOMES);
                // An unreadable chunk leaves its cells at -1.
                if (chunk == null) {
                    continue;
                }
                // These are the first and last sample indices whose column falls inside this
                // chunk: the lower bound rounds up and the upper bound rounds down. With originX
                // -100, step 4 and offset 2, chunk 0 gives i0 = floorDiv(98 + 3, 4) = 25 (x = 2)
                // and i1 = floorDiv(113, 4) = 28 (x = 14).
                int i0 = Math.max(0, Math.floorDiv((cx << 4) - offset - originX + step - 1, step));
                int i1 = Math.min(sizeX - 1, Math.floorDiv((cx << 4) + 15 - offset - originX, step));
                int j0 = Math.max(0, Math.floorDiv((cz << 4) - offset - originZ + step - 1, step));
                int j1 = Math.min(sizeZ - 1, Math.floorDiv((cz << 4) + 15 - offset - originZ, step));
                for (int j = j0; j <= j1; j++) {
                    for (int i = i0; i <= i1; i++) {
                        int x = originX + i * step + offset;
                        int z = originZ + j * step + offset;
                        // Only X and Z matter here; the Y argument is the box's own minY, so that
                        // axis always passes.
                        if (nearBox.contains(x, nearBox.minY(), z)) {
                            continue;
                        }
                        // Cells are stored row by row: cell = j * sizeX + i.
                        column(chunk, x, z, j * sizeX + i, top, state, water, biome, names);
                    }
                }
            }
        }
        FarTerrain terrain = new FarTerrain(originX, originZ, step, sizeX, sizeZ, top, state, water, biome);
        return new Surroundings.Far(terrain, names.states, names.biomes);
    }

    /** Whether a chunk lies entirely inside the near footprint, which the ring already covers. */
    private static boolean insideNear(Box nearBox, int cx, int cz) {
        // Chunk cx covers blocks cx * 16 through cx * 16 + 15.
        return (cx << 4) >= nearBox.minX() && (cx << 4) + 15 <= nearBox.maxX()
            && (cz << 4) >= nearBox.minZ() && (cz << 4) + 15 <= nearBox.maxZ();
    }

    /**
     * Descends one column; the first liquid is remembered as water level, leaves count as surface
     * even though open, and the first solid surface block ends it.
     */
    private static void column(ChunkBlocks chunk, int x, int z, int cell, int[] top, int[] state,
                               int[] water, int[] biome, Names names) {
        // The column is walked top down from maxY - 1, so the first block that matches is the
        // highest one.
        for (int y = chunk.maxY() - 1; y >= chunk.minY(); y--) {
            String found = chunk.stateAt(x, y, z);
            if (found == null) {
                continue;
            }
            if (BlockShapes.isLiquid(found)) {
                // Only the highest liquid is kept as the water level, and the descent goes on to
                // find the floor beneath it.
                if (water[cell] == -1) {
                    water[cell] = y;
                }
                continue;
            }
            // Because && binds tighter than ||, every wet block is skipped, but an open block is
            // skipped only when its id does not end in "leaves".
            if (SurfaceCollector.isWet(found)
                || BlockShapes.isOpen(found) && !BlockShapes.idOf(found).endsWith("leaves")) {
                continue;
            }
            // If the loop runs out without a surface, top, state and biome stay -1 even when water
            // was set.
            top[cell] = y;
            state[cell] = names.state(found);
            String biomeId = chunk.biomeAt(x, y, z);
            // The biome is read at the surface height; an unknown biome stays -1.
            biome[cell] = biomeId == null ? -1 : names.biome(biomeId);
            return;
        }
    }

    /** Interns block-state strings and biome ids into the far terrain's name tables. */
    private static final class Names {
        /**
         * An index stored in the state or biome arrays is a position in these lists, which grow in
         * the order names are first seen.
         */
        final List<String> states = new ArrayList<>();
        final List<String> biomes = new ArrayList<>();
        private final Map<String, Integer> stateIndex = new HashMap<>();
        private final Map<String, Integer> biomeIndex = new HashMap<>();

        int state(String name) {
            // computeIfAbsent appends each distinct name exactly once, so repeated states reuse
            // their first index.
            return stateIndex.computeIfAbsent(name, key -> {
                states.add(key);
                return states.size() - 1;
            });
        }

        int biome(String name) {
            return biomeIndex.computeIfAbsent(name, key -> {
                biomes.add(key);
                return biomes.size() - 1;
            });
        }
    }
}
