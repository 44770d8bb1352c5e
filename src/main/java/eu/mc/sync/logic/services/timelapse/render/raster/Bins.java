/*
 * Sorts the quads of one screen region into 64-pixel tiles as a compact per-tile index, where
 * start[t] to start[t+1] bounds tile t's run in quads. Callers first set the region, then bin
 * either every opaque quad of a Prepared set, in parallel slices of 16384 quads, or a given order
 * of quads in one pass. Both end in join, a counting sort that keeps each tile's quads in the
 * order they were added. Tile indices are local to the region, row-major from tileX0, tileY0, and
 * the arrays are reused and only grow between calls.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.Arrays;

/**
 * The screen-space tile bins quads of a tile region are sorted into.
 */
final class Bins {
    static final int TILE = 64;

    int tileX0;
    int tileY0;
    int tilesX;
    int tilesY;

    /**
     * Offsets into quads per local tile, one entry longer than the tile count after join; start[0]
     * is always 0.
     */
    int[] start = new int[1];
    int[] quads = new int[0];
    /**
     * Per-tile write cursors, used only while join scatters quads.
     */
    private int[] fill = new int[0];
    private Slice[] slices = new Slice[0];
    /**
     * The single slice that ordered fills, wrapped in orderedParts so join can take it like the
     * parallel slices.
     */
    private final Slice ordered = new Slice();
    private final Slice[] orderedParts = {ordered};

    void region(int tileX0, int tileY0, int tilesX, int tilesY) {
        this.tileX0 = tileX0;
        this.tileY0 = tileY0;
        this.tilesX = tilesX;
        this.tilesY = tilesY;
    }

    int tiles() {
        return tilesX * tilesY;
    }

    /**
     * Projects every opaque quad of the prepared set into the region's tiles, one slice per work item. With
     * {@code shadow} no face is culled; otherwise single-sided quads are back-face culled.
     */
    void opaque(Prepared prepared, Projection projection, boolean shadow, Parallel parallel) throws InterruptedException {
        int count = Prepared.slices(prepared.size);
        // Slices are kept across calls so their arrays stay allocated; only missing ones are
        // created.
        if (slices.length < count) {
            slices = Arrays.copyOf(slices, count);
        }
        for (int slice = 0; slice < count; slice++) {
            if (slices[slice] == null) {
                slices[slice] = new Slice();
            }
        }
        // Each worker gets its own QuadProjector because project writes the quad's bounds into it,
        // and each slice index writes only its own Slice.
        parallel.forEach(count, () -> {
            QuadProjector projector = new QuadProjector(projection);
            return slice -> slices[slice].opaque(prepared, projector, slice, shadow, this);
        });
        join(count, slices);
    }

    /**
     * Bins the first {@code count} quads of {@code order} in that order, culling back faces of single-sided
     * quads, so each tile keeps the given order.
     */
    void ordered(Prepared prepared, int[] order, int count, QuadProjector projector) {
        Slice slice = ordered;
        slice.count = 0;
        for (int i = 0; i < count; i++) {
            int quad = order[i];
            if (projector.project(prepared.vertices, quad, !prepared.doubleSided(quad))) {
                slice.add(projector, quad, this);
            }
        }
        join(1, orderedParts);
    }

    boolean touches(QuadProjector projector) {
        Projection projection = projector.projection();
        if (projector.maxX < 0f || projector.maxY < 0f
            || projector.minX > projection.width || projector.minY > projection.height) {
            return false;
        }
        // Applies the same screen rejection and tile clamping as Slice.add, so true means add
        // would record at least one tile of this region.
        return firstX(projector) <= lastX(projector) && firstY(projector) <= lastY(projector);
    }

    private int firstX(QuadProjector projector) {
        // Starting one pixel left of minX also puts a quad whose edge lies on a tile boundary into
        // the tile before it: minX 64 gives floor(63/64) = 0, so tile 0 is included. The result is
        // then clamped to the screen and to the region.
        return Math.max(Math.max(0, (int) Math.floor((projector.minX - 1f) / TILE)), tileX0);
    }

    private int firstY(QuadProjector projector) {
        return Math.max(Math.max(0, (int) Math.floor((projector.minY - 1f) / TILE)), tileY0);
    }

    private int lastX(QuadProjector projector) {
        // The screen's tile count rounded up: width 200 gives 4 tiles, last index 3, and maxX 130
        // gives tile 2.
        int tiles = (projector.projection().width + TILE - 1) / TILE;
        return Math.min(Math.min(tiles - 1, (int) Math.floor(projector.maxX / TILE)), tileX0 + tilesX - 1);
    }

    private int lastY(QuadProjector projector) {
        int tiles = (projector.projection().height + TILE - 1) / TILE;
        return Math.min(Math.min(tiles - 1, (int) Math.floor(projector.maxY / TILE)), tileY0 + tilesY - 1);
    }

    /**
     * Counting sort: each tile's count goes into start[tile + 1], a prefix sum turns counts into
     * starts, and fill then serves as cursors while scattering. Parts are scattered in order, so a
     * tile's quads follow slice order, then add order. Example: tile counts 2, 0, 3 give start 0,
     * 2, 2, 5.
     */
    private void join(int count, Slice[] parts) {
        int tiles = tiles();
        // fill is reallocated together with start, so it always holds at least tiles entries.
        if (start.length < tiles + 1) {
            start = new int[tiles + 1];
            fill = new int[tiles];
        }
        java.util.Arrays.fill(start, 0, tiles + 1, 0);
        int total = 0;
        for (int slice = 0; slice < count; slice++) {
            Slice part = parts[slice];
            total += part.count;
            for (int i = 0; i < part.count; i++) {
                start[part.tiles[i] + 1]++;
            }
        }
        for (int t = 0; t < tiles; t++) {
            start[t + 1] += start[t];
        }
        System.arraycopy(start, 0, fill, 0, tiles);
        if (quads.length < total) {
            quads = new int[total];
        }
        for (int slice = 0; slice < count; slice++) {
            Slice part = parts[slice];
            for (int i = 0; i < part.count; i++) {
                quads[fill[part.tiles[i]]++] = part.quads[i];
            }
        }
    }

    /**
     * Approximate memory held, four bytes per int slot, counted by capacity rather than use.
     */
    long bytes() {
        long bytes = 4L * (start.length + fill.length + quads.length);
        for (Slice slice : slices) {
            bytes += slice == null ? 0L : slice.bytes();
        }
        return bytes + ordered.bytes();
    }

    private static final class Slice {
        int[] tiles = new int[16];
        int[] quads = new int[16];
        int count;

        void opaque(Prepared prepared, QuadProjector projector, int slice, boolean shadow, Bins bins) {
            count = 0;
            // Slice k covers quads from k*16384 up to the lesser of (k+1)*16384 and the set's
            // size.
            int end = Math.min(prepared.size, (slice + 1) * Prepared.SLICE);
            for (int quad = slice * Prepared.SLICE; quad < end; quad++) {
                if (prepared.layer(quad) == Layer.TRANSLUCENT.ordinal()) {
                    continue;
                }
                boolean cull = !shadow && !prepared.doubleSided(quad);
                if (projector.project(prepared.vertices, quad, cull)) {
                    add(projector, quad, bins);
                }
            }
        }

        void add(QuadProjector projector, int quad, Bins bins) {
            Projection projection = projector.projection();
            // Quads wholly off screen are dropped; a quad whose tile range is empty after clamping
            // to the region adds nothing.
            if (projector.maxX < 0f || projector.maxY < 0f
                || projector.minX > projection.width || projector.minY > projection.height) {
                return;
            }
            int x0 = bins.firstX(projector);
            int y0 = bins.firstY(projector);
            int x1 = bins.lastX(projector);
            int y1 = bins.lastY(projector);
            for (int ty = y0; ty <= y1; ty++) {
                for (int tx = x0; tx <= x1; tx++) {
                    // Both arrays double together, so tiles and quads stay paired by index.
                    if (count == tiles.length) {
                        tiles = Arrays.copyOf(tiles, count * 2);
                        quads = Arrays.copyOf(quads, count * 2);
                    }
                    // Local row-major index: with tileX0 2, tileY0 1 and tilesX 3, tile (4, 2)
                    // becomes (2 - 1) * 3 + 4 - 2 = 5.
                    tiles[count] = (ty - bins.tileY0) * bins.tilesX + tx - bins.tileX0;
                    quads[count++] = quad;
                }
            }
        }

        long bytes() {
            return 4L * (tiles.length + quads.length);
        }
    }

    /**
     * The sort distance of the average of a quad's four corners.
     */
    static float centreDistance(float[] vertices, int quad, Projection projection) {
        // Quads are stored as four corners of eight floats each, with x, y and z first.
        int v = quad * 4 * Mesh.VERTEX_FLOATS;
        float x = 0f;
        float y = 0f;
        float z = 0f;
        for (int corner = 0; corner < 4; corner++, v += Mesh.VERTEX_FLOATS) {
            x += vertices[v];
            y += vertices[v + 1];
            z += vertices[v + 2];
        }
        return projection.sortDistance(x / 4f, y / 4f, z / 4f);
    }
}
