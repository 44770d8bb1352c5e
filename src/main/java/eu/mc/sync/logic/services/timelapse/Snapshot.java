/*
 * One captured area at one moment: the world, the box, the time, a palette of block states and a
 * flat block list of four ints per block (dx, dy, dz as offsets from the box minimum, then the
 * palette index). Live captures also carry SnapshotDetails (biomes, light, entities); snapshots
 * read back from a version-1 file carry SnapshotDetails.NONE. Instances are never changed: the
 * with/at methods make copies that share the block array.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.List;

/**
 * A captured area as a palette and a flat block list.
 */
final class Snapshot {

    private final String world;
    private final Box box;
    private final long time;
    private final List<String> palette;
    private final int[] blocks;
    private final SnapshotDetails details;

    /** A snapshot without live details. */
    Snapshot(String world, Box box, long time, List<String> palette, int[] blocks) {
        this(world, box, time, palette, blocks, SnapshotDetails.NONE);
    }

    Snapshot(String world, Box box, long time, List<String> palette, int[] blocks, SnapshotDetails details) {
        this.world = world;
        this.box = box;
        this.time = time;
        this.palette = palette;
        this.blocks = blocks;
        this.details = details;
    }

    String world() {
        return world;
    }

    Box box() {
        return box;
    }

    long time() {
        return time;
    }

    List<String> palette() {
        return palette;
    }

    SnapshotDetails details() {
        return details;
    }

    int blockCount() {
        return blocks.length / 4;
    }

    /** X offset of block i from the box minimum. */
    int dx(int i) {
        return blocks[i * 4];
    }

    /** Y offset of block i from the box minimum. */
    int dy(int i) {
        return blocks[i * 4 + 1];
    }

    /** Z offset of block i from the box minimum. */
    int dz(int i) {
        return blocks[i * 4 + 2];
    }

    /** Palette index of block i. */
    int state(int i) {
        return blocks[i * 4 + 3];
    }

    /** The same blocks with these details. */
    Snapshot withDetails(SnapshotDetails details) {
        return new Snapshot(world, box, time, palette, blocks, details);
    }

    /** The same snapshot dated at another time, for index entries that repeat an earlier file. */
    Snapshot at(long time) {
        return new Snapshot(world, box, time, palette, blocks, details);
    }
}
