/*
 * Turns a memory figure into a render budget. Each source pairs a supplier of the bytes a budget
 * may use now with a ceiling supplier and a thread count, and budget re-reads them at every call.
 * A static resident share is taken off the worker and inline figures. It is an estimate until
 * measureBake runs a bake and measures it. When RenderBudget.of finds the figure too small, the
 * ceiling decides whether the failure is a "memory" one that could pass later.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

/**
 * Where a render's memory comes from, and which budget that makes it render under. The figure is
 * re-read at every budget build.
 *
 * <p>Three sources: a fixed figure, a worker's heap, or an inline slice of the current heap.
 */
public final class RenderMemory {

    static final long MIB = 1024L * 1024L;

    /** The least a worker holds back of its heap maximum. */
    public static final long WORKER_MARGIN = 64 * MIB;

    /** The share of the heap maximum a worker holds back where that is more than the floor. */
    public static final int WORKER_MARGIN_PERCENT = 15;

    /** The upper limit of an inline render's slice when no setting gives one. */
    public static final long INLINE_SLICE = 256 * MIB;

    /** The share of the free heap an inline render may claim when no setting gives a slice. */
    public static final int INLINE_SHARE_PERCENT = 25;

    /** The resident estimate used until a bake measures the real figure. */
    public static final long RESIDENT_ESTIMATE = 128 * MIB;

    /** Headroom added on top of a measured bake. */
    public static final long RESIDENT_GROWTH = 32 * MIB;

    /** The resident share held back: the estimate until a bake measured it. */
    private static volatile long resident = RESIDENT_ESTIMATE;

    /** Set once a bake completed. */
    private static volatile boolean baked;

    private final LongSupplier bytes;
    /**
     * The two-argument constructor passes the bytes supplier here too, so fixed and worker sources
     * judge "later" by the same figure as "now".
     */
    private final LongSupplier ceiling;
    private final IntSupplier threads;

    RenderMemory(final LongSupplier bytes, final IntSupplier threads) {
        this(bytes, bytes, threads);
    }

    /**
     * {@code bytes} is what a budget may use, re-read at every build; {@code ceiling} decides whether a
     * budget that is too small now could fit later.
     */
    RenderMemory(final LongSupplier bytes, final LongSupplier ceiling, final IntSupplier threads) {
        this.bytes = bytes;
        this.ceiling = ceiling;
        this.threads = threads;
    }

    /** A fixed source. */
    static RenderMemory fixed(final long bytes, final int threads) {
        return new RenderMemory(() -> bytes, () -> threads);
    }

    /** A worker's source: the heap maximum less the worker margin and the resident share, read at each build. */
    public static RenderMemory worker(final int threads) {
        // maxMemory and resident are read inside the lambda, so a bake measured after this source
        // was made still lowers its later budgets. With a 1024 MiB maximum, about 153.6 MiB of
        // margin and the 128 MiB estimate, about 742 MiB remains.
        final Runtime runtime = Runtime.getRuntime();
        return new RenderMemory(
                () -> runtime.maxMemory() - workerMargin(runtime.maxMemory()) - resident(),
                () -> threads);
    }

    /** What a worker holds back of a maximum: the floor, or the percentage share where that is more. */
    public static long workerMargin(final long maxBytes) {
        // Dividing before multiplying keeps a large maximum from overflowing, and a negative
        // maximum counts as 0. A 256 MiB maximum gives a 15% share of about 38.4 MiB, so the 64
        // MiB floor wins; 1024 MiB gives about 153.6 MiB.
        return Math.max(WORKER_MARGIN, Math.max(0L, maxBytes) / 100 * WORKER_MARGIN_PERCENT);
    }

    /**
     * The inline source: a slice of the current heap less the resident share still to come. The ceiling
     * measures the slice against the heap maximum instead of the free heap.
     */
    static RenderMemory inline(final LongSupplier setting, final IntSupplier threads) {
        return new RenderMemory(
                //sized against the heap free after the last collections
                () -> inlineSlice(setting.getAsLong(), freeAfterCollection()) - residentToCome(),
                //sized against the whole heap maximum
                () -> inlineSlice(setting.getAsLong(), Runtime.getRuntime().maxMemory()) - residentToCome(),
                threads);
    }

    /**
     * The slice an inline render gets: the setting where one is given; otherwise the percentage share of
     * the free heap, capped at {@link #INLINE_SLICE}.
     */
    static long inlineSlice(final long setting, final long free) {
        // A positive setting is returned as is, without the 256 MiB cap. Otherwise, 800 MiB free
        // gives 200 MiB, 2048 MiB free gives 512 MiB capped to 256 MiB, and a negative figure
        // gives 0.
        if (setting > 0) {
            return setting;
        }
        return Math.min(INLINE_SLICE, Math.max(0L, free) / 100 * INLINE_SHARE_PERCENT);
    }

    /**
     * The heap maximum less what the heap pools held after their last collection. Falls back to the
     * current usage when no pool has recorded a collection yet.
     */
    static long freeAfterCollection() {
        final long max = Runtime.getRuntime().maxMemory();
        long held = 0L;
        boolean measured = false;
        for (final MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP || !pool.isValid()) {
                continue;
            }
            final MemoryUsage collected = pool.getCollectionUsage();
            if (collected != null) {
                held += collected.getUsed();
                // A pool counts as measured only when its record shows used or committed bytes,
                // since a pool that never collected may report zeros.
                measured |= collected.getUsed() > 0 || collected.getCommitted() > 0;
            }
        }
        // Current usage includes uncollected garbage, so this fallback can read less free heap
        // than there really is.
        if (!measured) {
            final Runtime runtime = Runtime.getRuntime();
            held = runtime.totalMemory() - runtime.freeMemory();
        }
        return max - held;
    }

    /**
     * What a render is expected to add to the resident share: the whole share before any bake,
     * afterwards the headroom only.
     */
    static long residentToCome() {
        // After a bake only up to RESIDENT_GROWTH is still to come, e.g. 32 MiB whether the
        // measured share is 96 or 200 MiB.
        return baked ? Math.min(RESIDENT_GROWTH, resident) : resident;
    }

    /** Sets whether a bake has completed. */
    public static void baked(final boolean nowBaked) {
        baked = nowBaked;
    }

    /** The resident share held back: measured once a bake ran, the estimate before. */
    public static long resident() {
        return resident;
    }

    /**
     * Runs a bake and measures the heap it leaves in use, plus {@link #RESIDENT_GROWTH}; the result
     * becomes the resident share.
     */
    public static <E extends Exception> long measureBake(final Bake<E> warm) throws E {
        // Both readings follow a requested collection, so the difference leans toward what the
        // bake keeps. A negative difference counts as 0, so resident ends up at least
        // RESIDENT_GROWTH. If run throws, neither resident nor baked changes.
        final long before = usedAfterCollection();
        warm.run();
        final long after = usedAfterCollection();
        resident = Math.max(0L, after - before) + RESIDENT_GROWTH;
        baked = true;
        return resident;
    }

    /** The heap in use after asking for a collection. */
    private static long usedAfterCollection() {
        // System.gc is only a request, so the reading may still include uncollected objects.
        System.gc();
        final Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    long bytes() {
        return bytes.getAsLong();
    }

    //smallest budget a 640x360, 1x, no-shadow, zero-unit render accepts
    static final long LEAST_PICTURE = RenderBudget.minimum(640, 360, 1, false, 0);

    /** Whether the source can host at least the smallest picture. */
    boolean canRender() {
        return bytes() >= LEAST_PICTURE;
    }

    int threads() {
        // A supplier giving 0 or a negative count still yields one thread.
        return Math.max(1, threads.getAsInt());
    }

    /** A budget without a cap. */
    RenderBudget budget(final int width, final int height, final int supersample,
            final boolean shadows, final long units) throws RenderFailure {
        return budget(width, height, supersample, shadows, units, 0L);
    }

    /**
     * A budget from the current figure. {@code capBytes}, when positive, limits what the build may claim,
     * though never below the minimum the render needs. A budget too small now but within the ceiling
     * fails with a "memory" failure; otherwise the failure comes from the budget error itself.
     */
    RenderBudget budget(final int width, final int height, final int supersample,
            final boolean shadows, final long units, final long capBytes) throws RenderFailure {
        // Example: 1000 MiB available, a cap of 100 MiB and a minimum of 300 MiB give max(100,
        // 300) = 300, so the build gets 300 MiB.
        long have = bytes();
        if (capBytes > 0) {
            //a cap under the minimum would turn a fitting render into a cap failure
            have = Math.min(have, Math.max(capBytes,
                    RenderBudget.minimum(width, height, supersample, shadows, units)));
        }
        try {
            return RenderBudget.of(have, threads(), width, height, supersample, shadows, units);
        } catch (RenderBudget.BudgetTooSmall tooSmall) {
            // The ceiling is re-read after the build failed. When it falls short, RenderFailure.of
            // turns the budget error into a failure that is not a "memory" one.
            if (ceiling.getAsLong() >= tooSmall.required()) {
                //it would fit within the ceiling: only not now
                final RenderFailure later = new RenderFailure(
                        "memory", "not now: " + tooSmall.getMessage());
                later.initCause(tooSmall);
                throw later;
            }
            throw RenderFailure.of(tooSmall);
        }
    }

    /**
     * The unit count of a world: its sections, block entities, entities and the far-terrain depth,
     * plus two.
     */
    static long units(final RenderWorld world) {
        // A one-element array holds the count because the lambda cannot assign a local variable; a
        // null far terrain adds nothing.
        final long[] sections = {0};
        world.forEachSection(key -> sections[0]++);
        final FarTerrain far = world.far();
        return sections[0] + world.blockEntities().size() + world.entities().size()
                + (far == null ? 0 : far.depth()) + 2;
    }

    /** A step whose heap growth {@link #measureBake} measures. */
    @FunctionalInterface
    public interface Bake<E extends Exception> {

        /** Runs the step. */
        void run() throws E;
    }
}
