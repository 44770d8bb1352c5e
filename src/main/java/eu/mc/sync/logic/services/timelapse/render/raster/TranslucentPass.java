/*
 * Collects the translucent quads that workers offer during a frame and keeps, in a bounded
 * max-heap, those that come first in draw order. Draw order runs by descending distance key, then
 * ascending unit, then ascending local rank, and the heap root is the last-ordered retained quad.
 * When more arrive than fit, offer replaces that root. order then heapsorts the slots into draw
 * order. If more() reports overflow, next makes the last sorted quad an exclusive lower bound and
 * workers offer again for the following batch. The calls run as begin, offer, order, then
 * optionally next and more offers.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

/** Retained translucent quads of one frame, ordered by a binary heap. */
final class TranslucentPass {

    /** Bytes one retained quad costs. */
    static final long QUAD_BYTES = 192L;

    /** Retained quads. */
    final Prepared quads = new Prepared();

    /** Sort keys indexed by slot; {@code heap} holds the slots. */
    private int[] distance = new int[0];
    /**
     * Slot-indexed keys; quads holds each slot's geometry and sampler.
     */
    private int[] unit = new int[0];
    private int[] local = new int[0];
    private int[] heap = new int[0];
    private int size;
    private int capacity;
    private boolean bounded;
    private int afterDistance;
    private int afterUnit;
    private int afterLocal;
    private boolean more;

    /** Readies the heap, reusing arrays and geometry when their size fits. */
    void begin(int maxRetained, long candidates) {
        capacity = (int) Math.max(1L, Math.min(maxRetained, candidates));
        // Arrays are rebuilt when too small or larger than maxRetained allows, together with the
        // geometry.
        if (heap.length < capacity || heap.length > maxRetained) {
            heap = new int[capacity];
            distance = new int[capacity];
            unit = new int[capacity];
            local = new int[capacity];
            quads.release();
        }
        quads.reset(capacity);
        size = 0;
        bounded = false;
        more = false;
    }

    /** True when offered quads did not all fit. */
    boolean more() {
        return more;
    }

    /** Turns the last ordered quad into the next pass's lower bound. */
    void next() {
        // Valid only after order with at least one quad: the sorted last slot is the latest
        // retained.
        int head = heap[size - 1];
        afterDistance = distance[head];
        afterUnit = unit[head];
        afterLocal = local[head];
        bounded = true;
        size = 0;
        more = false;
    }

    /** Quads the offered pass retained. */
    int size() {
        return size;
    }

    /** Orders distances by float bits, monotonic as integers. */
    static int distanceKey(float distance) {
        int bits = Float.floatToIntBits(distance);
        // Negative floats have their non-sign bits flipped, so int comparison agrees with float
        // order; without it -2.0 would compare above -1.0.
        return bits ^ ((bits >> 31) & 0x7fffffff);
    }

    /** Worker-safe append. */
    synchronized void offer(Mesh mesh, int quadInMesh, int unitRank, int localRank,
                            int distanceKey, TextureSampler sampler) {
        // A quad equal to the bound is rejected too, since it was retained by an earlier batch.
        if (bounded && !later(distanceKey, unitRank, localRank,
                afterDistance, afterUnit, afterLocal)) {
            return;
        }
        if (size < capacity) {
            int slot = size;
            write(slot, mesh, quadInMesh, unitRank, localRank, distanceKey, sampler);
            heap[size] = slot;
            up(size++);
            return;
        }
        more = true;
        // The root is the latest retained quad; it is replaced only by one that sorts earlier.
        int worst = heap[0];
        if (later(this.distance[worst], this.unit[worst], this.local[worst],
                distanceKey, unitRank, localRank)) {
            write(worst, mesh, quadInMesh, unitRank, localRank, distanceKey, sampler);
            // Replacement can sink.
            down(0, size);
        }
    }

    private void write(int slot, Mesh mesh, int quadInMesh, int unitRank, int localRank,
                       int distanceKey, TextureSampler sampler) {
        distance[slot] = distanceKey;
        unit[slot] = unitRank;
        local[slot] = localRank;
        quads.set(slot, mesh, quadInMesh, unitRank, sampler);
    }

    /** Heapsort: sorts the retained slots in {@link #heap} and returns it. */
    int[] order() {
        // Each step moves the latest remaining slot to the end, leaving heap[0..size) in draw
        // order.
        for (int limit = size - 1; limit > 0; limit--) {
            swap(0, limit);
            down(0, limit);
        }
        return heap;
    }

    /** Retained bytes: quad storage plus the ordering arrays. */
    long bytes() {
        // Sixteen bytes per slot: four int arrays of equal length.
        return quads.bytes() + 16L * heap.length;
    }

    /** Drops sampler references. */
    void clear() {
        quads.clearSamplers();
    }

    /** Orders by distance, then unit, then local index. */
    private static boolean later(int distanceA, int unitA, int localA,
                                 int distanceB, int unitB, int localB) {
        if (distanceA != distanceB) {
            // Larger distance keys sort earlier, so farther quads are drawn first.
            return distanceA < distanceB;
        }
        if (unitA != unitB) {
            return unitA > unitB;
        }
        return localA > localB;
    }

    private boolean later(int a, int b) {
        return later(distance[a], unit[a], local[a], distance[b], unit[b], local[b]);
    }

    private void up(int at) {
        while (at > 0) {
            int parent = (at - 1) / 2;
            if (!later(heap[at], heap[parent])) {
                return;
            }
            swap(at, parent);
            at = parent;
        }
    }

    private void down(int at, int count) {
        for (;;) {
            int child = 2 * at + 1;
            if (child >= count) {
                return;
            }
            if (child + 1 < count && later(heap[child + 1], heap[child])) {
                child++;
            }
            if (!later(heap[child], heap[at])) {
                return;
            }
            swap(at, child);
            at = child;
        }
    }

    private void swap(int a, int b) {
        int t = heap[a];
        heap[a] = heap[b];
        heap[b] = t;
    }
}
