/*
 * Estimates how much heap a render needs and lets one render at a time start once that much is
 * free. The static estimators build on RenderBudget.minimum: they turn a scene's block count into
 * growth units and add per-block scene bytes. The instance pairs a supplier of free heap with a
 * fair lock. admit takes the lock, polls until the requested bytes fit, and hands back a Ticket
 * that holds the lock until closed. ofRuntime predicts free heap from the live JVM. ofWorker
 * reports unlimited room, so inside a worker only the lock serializes.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.encode.SnapshotRef;

/**
 * {@link RenderBudget} against the heap.
 *
 * <ul>
 *   <li>{@link #forJob} and {@link #forLook} answer how much heap a render at least needs.</li>
 *   <li>{@link #available} answers how much heap is free <em>right now</em>, for the admission check that
 *       gates starting a render ({@link #admit}).</li>
 * </ul>
 */
final class Heap {

    /** The least a render can work with. */
    static final long LEAST_WORK = 256L * 1024 * 1024;
    /** Blocks one growth unit covers. */
    static final int BLOCKS_PER_UNIT = 64;
    /** Growth units every scene takes regardless of its block count. */
    static final int OTHER_UNITS = 4096;
    /** The longest single wait between two admission checks. */
    static final long POLL_MILLIS = 10_000L;

    private final java.util.function.LongSupplier max;
    /**
     * Consulted again on every poll of waitForRoom, so freed memory is noticed while waiting.
     */
    private final java.util.function.LongSupplier available;
    /** Serializes admission: checking headroom and allocating are not atomic, so two renders could both see room for one. */
    private final java.util.concurrent.locks.ReentrantLock gate = new java.util.concurrent.locks.ReentrantLock(true);

    Heap(java.util.function.LongSupplier max, java.util.function.LongSupplier available) {
        this.max = max;
        this.available = available;
    }

    /** The JVM heap, with the admission headroom predicted from the young generation's survival rate. */
    static Heap ofRuntime() {
        Runtime runtime = Runtime.getRuntime();
        Survival survival = Survival.ofRuntime();
        // Runtime and the survival figures are read again each time the supplier is asked; only
        // the Survival object itself is created once.
        return new Heap(runtime::maxMemory, () -> available(runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory(), survival.eden(), survival.rate()));
    }

    /** The heap inside a render worker: admission never waits there, since the whole heap is the render's. */
    static Heap ofWorker() {
        // With Long.MAX_VALUE the room check always passes at once, but the gate is still taken,
        // so renders inside one worker stay serialized.
        return new Heap(() -> Runtime.getRuntime().maxMemory(), () -> Long.MAX_VALUE);
    }

    /**
     * How much free space a fresh admission may count on, in bytes: the limit minus the used bytes, where
     * of the young part of the draw only the share expected to survive is counted.
     *
     * @param max          the heap limit
     * @param used         the currently occupied bytes
     * @param eden         the young generation's size
     * @param survivalRate the share of young bytes expected to survive, clamped to 0..1
     * @return the free space a fresh admission may count on
     */
    static long available(long max, long used, long eden, double survivalRate) {
        // Example: max 1000, used 600, eden 200, rate 0.25. Young is min(200, 600) = 200, old is
        // 400, and 1000 − 400 − ceil(50) = 550. When eden exceeds used, all of used counts as
        // young.
        long young = java.lang.Math.max(0L, java.lang.Math.min(eden, used));
        double rate = java.lang.Math.max(0.0, java.lang.Math.min(1.0, survivalRate));
        return max - (used - young) - (long) java.lang.Math.ceil(rate * young);
    }

    long available() {
        return available.getAsLong();
    }

    /** The least heap a job's settings need, at its settings' size and its largest snapshot. */
    static long forJob(RenderJob job) {
        long blocks = 0;
        // Only the largest snapshot counts, because a job holds one snapshot at a time and
        // releases it before loading the next.
        for (SnapshotRef snapshot : job.snapshots()) blocks = java.lang.Math.max(blocks, snapshot.blocks());
        RenderJobSettings settings = RenderJobSettings.parse(job.settings());
        return least(settings.size().width(), settings.size().height(), settings, blocks);
    }

    /**
     * The least heap a look needs: a mesh look at its settings' size, any other look at its own width and
     * height.
     */
    static long forLook(Look look) {
        RenderJobSettings settings = RenderJobSettings.parse(look.settings());
        if (look.kind() == Look.Kind.MESH) {
            return least(settings.size().width(), settings.size().height(), settings, look.blocks());
        }
        return least(look.width(), look.height(), settings, look.blocks());
    }

    /** {@link RenderBudget#minimum} for the raster and scene, plus a fixed 64 MiB headroom. */
    private static long least(int width, int height, RenderJobSettings settings, long blocks) {
        // The 64 MiB is added on top of the budget's own figure for the raster and the scene's
        // growth units.
        return RenderBudget.minimum(width, height, settings.quality().supersample(),
                settings.look().light().shadows(), units(blocks)) + 64L * 1024 * 1024;
    }

    /** The heap bytes charged per block of a copied scene. */
    static final long SCENE_BYTES_PER_BLOCK = 1024L;

    /** The heap bytes a scene of {@code blocks} is charged. */
    static long sceneBytes(long blocks) {
        // Negative block counts are charged as zero. Example: 1000 blocks cost 1,024,000 bytes.
        return java.lang.Math.max(0, blocks) * SCENE_BYTES_PER_BLOCK;
    }

    /** The heap a look needs: its {@link #forLook} demand plus its scene. */
    static long wanted(Look look) {
        return forLook(look) + sceneBytes(look.blocks());
    }

    /** {@link #wanted} for a job: its {@link #forJob} demand plus its largest snapshot's scene. */
    static long wanted(RenderJob job) {
        long blocks = 0;
        for (SnapshotRef snapshot : job.snapshots()) blocks = java.lang.Math.max(blocks, snapshot.blocks());
        return forJob(job) + sceneBytes(blocks);
    }

    /** {@link #wanted} with only half the scene charged. */
    static long leanCap(Look look) {
        // Integer division halves the scene charge, rounding down: 3 blocks charge 3072 / 2 = 1536
        // bytes.
        return forLook(look) + sceneBytes(look.blocks()) / 2;
    }

    /** The growth units a scene of {@code blocks} is modeled over: one per 64 blocks plus a fixed share. */
    static long units(long blocks) {
        // Example: 6400 blocks give 6400 / 64 + 4096 = 4196 units. Zero or negative blocks give
        // the fixed 4096.
        return java.lang.Math.max(0, blocks) / BLOCKS_PER_UNIT + OTHER_UNITS;
    }

    /** A held claim on the heap, released by {@link #close}. Closing is idempotent. */
    final class Ticket implements AutoCloseable {
        /**
         * Guards against a second unlock, which would fail or release a hold this ticket does not
         * own. The gate is a ReentrantLock, so the ticket must be closed on the thread that
         * admitted.
         */
        private boolean open = true;

        @Override
        public void close() {
            if (open) {
                open = false;
                gate.unlock();
            }
        }
    }

    /**
     * Takes the gate and waits until {@code bytes} fit the heap, or fails readably after
     * {@code maxWaitMillis}. The returned {@link Ticket} holds the gate and must be closed.
     *
     * @param bytes         what the scene is about to allocate
     * @param maxWaitMillis how long to wait for the gate and for room
     * @param sleep         how a wait sleeps
     * @param cancelled     whether the job was taken away while it waited
     * @throws RenderFailure        when it still does not fit, or the gate stayed taken
     * @throws InterruptedException when interrupted while waiting
     */
    Ticket admit(long bytes, long maxWaitMillis, Throttle.Sleeper sleep, java.util.function.BooleanSupplier cancelled) throws RenderFailure, InterruptedException {
        // The fair lock hands the gate out in arrival order. The wait for the lock and the later
        // wait for room each get the full maxWaitMillis, so an admission can take up to about
        // twice that long.
        if (!gate.tryLock(maxWaitMillis, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            throw new RenderFailure("memory", "another render holds the heap");
        }
        Ticket ticket = new Ticket();
        try {
            waitForRoom(bytes, maxWaitMillis, sleep, cancelled);
            return ticket;
        } catch (RenderFailure | InterruptedException | RuntimeException e) {
            // The gate is released on every failure, so only a returned ticket ever holds it.
            ticket.close();
            throw e;
        }
    }

    /** The poll that {@link #admit} runs under the gate. */
    private void waitForRoom(long bytes, long maxWaitMillis, Throttle.Sleeper sleep, java.util.function.BooleanSupplier cancelled) throws RenderFailure, InterruptedException {
        // Example: 300,000 ms gives min(10,000, 30,000) = 10,000 ms polls. 5,000 ms gives 500 ms
        // polls. 0 gives 1 ms, and the first failed check then throws at once.
        long poll = java.lang.Math.max(1, java.lang.Math.min(POLL_MILLIS, maxWaitMillis / 10));
        long waited = 0;
        while (available.getAsLong() < bytes) {
            // Cancellation is checked only while room is lacking. A job taken away while its bytes
            // already fit is still admitted.
            if (waited >= maxWaitMillis || cancelled.getAsBoolean()) {
                throw new RenderFailure("memory", "not enough free heap for " + (bytes >> 20) + " MiB");
            }
            sleep.sleep(poll);
            // The count adds up requested sleeps rather than measuring clock time, so the limit
            // assumes the sleeper sleeps about as long as asked.
            waited += poll;
        }
    }
}
