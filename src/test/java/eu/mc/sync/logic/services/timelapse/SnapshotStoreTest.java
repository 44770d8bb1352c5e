/*
 * Tests of SnapshotStore: saved snapshot reads back with the same blocks; unchanged snapshot
 * repeats the file; bundle written and opened gives the same world; version one bundle opens as the
 * same world; count retention thins the older half.
 */
package eu.mc.sync.logic.services.timelapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotStoreTest {

    /**
     * The box's minimum corner is negative on all three axes, so offsets from it map to negative
     * coordinates as well.
     */
    private static final Box BOX = Box.of(-20, -3, -5, 20, 40, 30);
    /**
     * The state field of each block indexes this list; "[]" keeps empty brackets in the stored
     * state text.
     */
    private static final List<String> PALETTE = List.of("minecraft:stone", "minecraft:oak_planks[]", "minecraft:water[level=0]");

    /** Blocks on both sides of section borders, negative coordinates included. */
    private static Snapshot snapshot(long time, int extra) {
        // Each row is an x, y and z offset from BOX's minimum corner followed by a palette index.
        // For example, 20,3,4,2 is the block at (0, 0, -1) with water, and 40,43,35 is the far
        // corner of the 41 × 44 × 36 box.
        int[] blocks = {
                0, 0, 0, 0,
                19, 2, 4, 1,
                20, 3, 4, 2,
                40, 43, 35, 0,
                extra, 10, 10, 1};
        // Only the x offset of the last row depends on extra, so equal extras give equal blocks
        // and different extras give a changed snapshot.
        return new Snapshot("world", BOX, time, PALETTE, blocks);
    }

    /** Every block of a world as "x,y,z" to its state text. */
    private static Map<String, String> blocks(RenderWorld world) {
        Map<String, String> found = new TreeMap<>();
        // Keys are absolute coordinates and the map is sorted, so it can be compared directly with
        // the map built from a snapshot.
        world.forEachBlock((x, y, z, state) -> found.put(x + "," + y + "," + z, world.palette().get(state)));
        return found;
    }

    private static Map<String, String> blocks(Snapshot snapshot) {
        Map<String, String> expected = new TreeMap<>();
        for (int i = 0; i < snapshot.blockCount(); i++) {
            // Adds each offset to BOX's minimum corner to rebuild absolute coordinates, the same
            // form the world reports.
            expected.put((BOX.minX() + snapshot.dx(i)) + "," + (BOX.minY() + snapshot.dy(i)) + ","
                    + (BOX.minZ() + snapshot.dz(i)), snapshot.palette().get(snapshot.state(i)));
        }
        return expected;
    }

    @Test
    void savedSnapshotReadsBackWithTheSameBlocks(@TempDir File root) throws Exception {
        SnapshotStore store = new SnapshotStore(new TimelapseFolder(root));
        Snapshot snapshot = snapshot(1000L, 5);
        // The last argument is the count limit, as the retention test shows; 100 is far above the
        // snapshots saved here.
        store.save("area", snapshot, 1.0, 100);

        RenderWorld world = store.world("area", 1000L);
        try {
            assertEquals(blocks(snapshot), blocks(world));
            assertEquals(BOX, world.focus());
            assertEquals(1000L, world.time());
        } finally {
            // Closing in finally makes sure the temporary bundle is released before the directory
            // below is checked for files.
            world.close();
        }
        // The temporary bundle the world was read from is gone once the world is closed.
        assertEquals(0, new File(root, "render/tmp").list().length);
        // A fresh store reads the index and the pack back from disk.
        RenderWorld again = new SnapshotStore(new TimelapseFolder(root)).world("area", 1000L);
        // The new store has nothing in memory, so this proves the index and the pack were written
        // to disk.
        assertEquals(blocks(snapshot), blocks(again));
        again.close();
    }

    @Test
    void unchangedSnapshotRepeatsTheFile(@TempDir File root) throws Exception {
        SnapshotStore store = new SnapshotStore(new TimelapseFolder(root));
        store.save("area", snapshot(1000L, 5), 1.0, 100);
        // Same blocks at a later time: the entry is marked unchanged and points at the file of
        // time 1000.
        SnapshotEntry repeat = store.save("area", snapshot(2000L, 5), 0.9, 100);
        assertTrue(repeat.isUnchanged());
        assertEquals(1000L, repeat.file());
        RenderWorld world = store.world("area", 2000L);
        // The world read for time 2000 has the blocks from the repeated file but reports its own
        // time, 2000.
        assertEquals(blocks(snapshot(2000L, 5)), blocks(world));
        assertEquals(2000L, world.time());
        world.close();
        // extra 6 moves the last block, so this save is stored as a changed snapshot.
        assertFalse(store.save("area", snapshot(3000L, 6), 1.0, 100).isUnchanged());
    }

    @Test
    void bundleWrittenAndOpenedGivesTheSameWorld(@TempDir File root, @TempDir Path out) throws Exception {
        SnapshotStore store = new SnapshotStore(new TimelapseFolder(root));
        Snapshot snapshot = snapshot(1000L, 7);
        store.save("area", snapshot, 1.0, 100);
        Path bundle = out.resolve("one.mctb");
        assertTrue(store.bundle("area", 1000L, bundle));

        // Opening with true deletes the bundle when the world is closed, as the check below shows;
        // the version-one test passes false and the file stays.
        RenderWorld world = SnapshotBundle.open(bundle, true);
        assertEquals(blocks(snapshot), blocks(world));
        assertEquals("world", world.world());
        // Row 20,3,4,2 lands at (-20+20, -3+3, -5+4) = (0, 0, -1) with palette index 2.
        assertEquals(PALETTE.get(2), world.palette().get(world.stateAt(0, 0, -1)));
        world.close();
        assertFalse(Files.exists(bundle));
        // No snapshot exists at time 5, so no bundle is written and false comes back.
        assertFalse(store.bundle("area", 5L, bundle));
    }

    @Test
    void versionOneBundleOpensAsTheSameWorld(@TempDir Path out) throws Exception {
        Snapshot snapshot = snapshot(1000L, 7);
        Path bundle = out.resolve("v1.mctb");
        // The bundle wraps the encoded snapshot with time 4000, and the world reports that time
        // rather than the snapshot's own 1000.
        SnapshotBundle.version1(4000L, SnapshotFile.encode(snapshot)).write(bundle);

        RenderWorld world = SnapshotBundle.open(bundle, false);
        assertEquals(blocks(snapshot), blocks(world));
        assertEquals(4000L, world.time());
        world.close();
        assertTrue(Files.exists(bundle));
    }

    @Test
    void countRetentionThinsTheOlderHalf(@TempDir File root) throws Exception {
        SnapshotStore store = new SnapshotStore(new TimelapseFolder(root));
        for (int i = 0; i < 5; i++) {
            // Times run 1000 to 5000, and extra = i changes the blocks each round, so every save
            // is a new file that counts against the limit of 4.
            store.save("area", snapshot(1000L * (i + 1), i), 1.0, 4);
        }
        // Five entries over a limit of four: index 1 of the older half (three) goes.
        assertEquals(List.of(1000L, 3000L, 4000L, 5000L), store.times("area"));
        // Snapshot files are named by their time with the .mcts suffix, so the thinned entry's
        // file is gone from disk.
        assertFalse(new File(root, "areas/area/2000.mcts").exists());
    }
}
