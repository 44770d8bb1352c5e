/*
 * Turns a box into one Snapshot by reading its chunks through a ChunkReader and feeding each one
 * to a SurfaceCollector and a CaptureDetails. Before any reading, the box is clamped to the world
 * and the free heap is checked against twice the estimated peak need. Reading stops early once
 * more chunks are missing than the minimum coverage allows, so a hopeless capture is cheap. Every
 * outcome is a Result with either a snapshot or a skip reason, plus the coverage and the reader
 * counts taken during this capture. The three capture overloads all end in the one that takes a
 * list of looks.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.List;

/**
 * Takes one snapshot of a box. The chunks are read one at a time, and the
 * capture stops as soon as too many of them are missing to reach the
 * needed coverage.
 */
final class AreaCapture {

    /** Skip reason: the box lies outside the world. */
    static final String NO_WORLD = "world";

    /** Skip reason: too few chunks of the box could be read. */
    static final String LOW_COVERAGE = "coverage";

    /** Skip reason: the capture does not fit into memory. */
    static final String LOW_MEMORY = "memory";

    /** No reading goes lower below the box than this. */
    static final int GROUND_DEPTH = 64;

    /** Source of the free memory of the running JVM. */
    static final Memory JVM = new Memory() {
        // Heap not yet claimed plus the free part of the claimed heap; e.g. a 4 GB max with 1 GB
        // claimed and 200 MB of it free gives 3.2 GB.
        @Override
        public long availableBytes() {
            Runtime r = Runtime.getRuntime();
            return r.maxMemory() - r.totalMemory() + r.freeMemory();
        }
    };

    /**
     * Lets the second constructor swap in another memory source for the JVM one.
     */
    interface Memory {
        long availableBytes();
    }

    /** A finished capture or the reason why there is none. */
    static final class Result {
        /** Null while skipped. */
        final Snapshot snapshot;
        /** Loaded share of the box, between 0 and 1. */
        final double coverage;
        /** One of the skip reasons when snapshot is null. */
        final String error;
        /**
         * Reader counts taken during this capture only; ReadCounts.NONE when it was skipped before
         * reading.
         */
        final ReadCounts reads;

        private Result(Snapshot snapshot, double coverage, String error, ReadCounts reads) {
            this.snapshot = snapshot;
            this.coverage = coverage;
            this.error = error;
            this.reads = reads;
        }
    }

    private final ChunkReader reader;
    private final Memory memory;

    AreaCapture(ChunkReader reader) {
        this(reader, AreaCapture.JVM);
    }

    AreaCapture(ChunkReader reader, Memory memory) {
        this.reader = reader;
        this.memory = memory;
    }

    /** Captures the box without any players. */
    Result capture(String world, Box box, double minCoverage, long time) throws InterruptedException {
        return capture(world, box, minCoverage, time, false);
    }

    /**
     * @param players whether the players of the world are added to the snapshot
     */
    Result capture(String world, Box box, double minCoverage, long time, boolean players)
            throws InterruptedException {
        // true becomes null, meaning the players are read from the world later, and false becomes
        // an empty list, so no players are added.
        return capture(world, box, minCoverage, time, players ? null : List.of());
    }

    /**
     * @param looks players to add to the snapshot, or null to read them from
     *              the world once the coverage is good enough
     */
    Result capture(String world, Box box, double minCoverage, long time, List<PlayerLook> looks)
            throws InterruptedException {
        // Edges are limited first and then clamped; a null result means the box does not overlap
        // the world.
        Box target = reader.clampToWorld(world, AreaSettings.limitEdges(box));
        if (target == null) return new Result(null, 0, NO_WORLD, ReadCounts.NONE);

        int below = below(reader, world, target);
        // The capture only goes ahead when at least twice the estimated peak is available, e.g.
        // 200 MB free against a 120 MB estimate is skipped.
        if (memory.availableBytes() < 2 * peakBytes(target, below)) {
            return new Result(null, 0, LOW_MEMORY, ReadCounts.NONE);
        }

        // Taken before reading so that every Result can report only the difference.
        ReadCounts before = reader.counts();
        SurfaceCollector collector = new SurfaceCollector(world, target, below);
        // The details cover the box extended downward by the same depth the collector reads.
        CaptureDetails details = new CaptureDetails(target.withHeights(target.minY() - below, target.maxY()));
        int total = target.chunkCount();
        // Misses allowed: 100 chunks at 0.9 give (1 - 0.9) * 100 = 9.999999999999998, and the
        // small epsilon lifts it so floor gives 10 rather than 9.
        int mayMiss = (int) Math.floor((1 - minCoverage) * total + 1e-9);
        // the pass gives up as soon as more chunks are missing than allowed
        if (!pass(reader, world, collector, details, target.maxY(), mayMiss)) {
            // The reported coverage counts as missing only what pass saw missing: 6 missing of 100
            // gives 0.94.
            return new Result(null, (double) (total - (collector.total() - collector.loaded())) / total,
                    LOW_COVERAGE, reader.counts().since(before));
        }
        // Reached when every chunk is missing but still within the allowance, as with a minimum
        // coverage of 0.
        if (collector.loaded() == 0) {
            return new Result(null, 0, LOW_COVERAGE, reader.counts().since(before));
        }
        // With null, the players are read from the world only here, after the coverage has passed.
        List<PlayerLook> who = looks != null ? looks : reader.playerLooks(world);
        for (PlayerLook look : who) details.add(PlayerLooks.entity(look));

        Snapshot snapshot = details.finish(collector.finish(time), reader.dimension(world),
                reader.gameTime(world), reader.biomeZoomSeed(world));
        return new Result(snapshot, (double) collector.loaded() / total,
                null, reader.counts().since(before));
    }

    /** Memory one capture of this box needs while running. */
    static long peakBytes(Box target, int below) {
        // Uses a default maxBlocks of 1,000,000.
        return peakBytes(target, below, SurfaceCollector.MAX_BLOCKS);
    }

    static long peakBytes(Box target, int below, int maxBlocks) {
        return SurfaceCollector.peakBytes(target, below, maxBlocks)
                + CaptureDetails.peakBytes(target.withHeights(target.minY() - below, target.maxY()));
    }

    /** How many blocks below the box the readings may include. */
    static int below(ChunkReader reader, String world, Box box) {
        // The depth is the smallest of GROUND_DEPTH, the distance from the box bottom down to the
        // first entry of reader.heights(world), and the room left under 1024 rows, and never below
        // 0; e.g. minY 70, heights[0] -64 and a height of 100 give min(64, 134, 924) = 64.
        return Math.max(0, Math.min(GROUND_DEPTH,
                Math.min(box.minY() - reader.heights(world)[0], TimelapseConfig.MAX_EDGE - box.sizeY())));
    }

    /**
     * Reads the chunks one by one until more of them are missing than
     * allowed, so unreachable coverage costs little.
     */
    static boolean pass(ChunkReader reader, String world, SurfaceCollector collector,
                        CaptureDetails details, int maxY, int mayMiss) throws InterruptedException {
        // The collector decides which chunk comes next and when the box is done.
        while (!collector.isDone()) {
            int x = collector.nextChunkX();
            int z = collector.nextChunkZ();
            // Each read spans from the collector's current minimum height to two rows above the
            // box top.
            ChunkBlocks chunk = reader.read(world, x, z, collector.readMinY(), maxY + 2, WorldAccess.Detail.FULL);
            // a chunk ending in rock under a ceiling makes the collector look through the ceiling
            if (chunk != null && !collector.looksThroughCeiling()
                    && collector.endsInRock(chunk)
                    && reader.hasCeiling(world, x, z)) {
                // The switch happens at most once per pass, since the check above runs only while
                // the collector is not already looking through.
                collector.lookThroughCeiling();
            }
            // A missing chunk is passed on as null to both receivers.
            collector.accept(x, z, chunk);
            details.accept(chunk);
            // Checked after every chunk, so the pass ends as soon as the misses exceed mayMiss.
            if (collector.total() - collector.loaded() > mayMiss) return false;
        }
        return true;
    }
}
