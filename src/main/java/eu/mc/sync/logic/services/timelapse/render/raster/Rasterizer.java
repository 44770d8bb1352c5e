/*
 * Serializes frames: each render or shadow-map call builds a Frame over the shared Workspace, the
 * worker pool and the mip cache, runs it, and settles the per-frame state in a finally block even
 * when the frame fails or is interrupted. The Workspace is kept while successive budgets are equal
 * and replaced when one differs. Its byte counts report both the current footprint and the latest
 * frame's high-water mark. render(Mesh, ...) wraps a plain mesh in units of fixed size and derives
 * a budget from the view before delegating.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderView;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

/**
 * The software rasterizer backend: renders a scene mesh into pixels on its own worker pool, with
 * mip chains cached per texture and arenas reused across frames while the budget stays the same.
 */
public final class Rasterizer implements AutoCloseable {

    /** Quads per unit when a whole mesh is submitted. */
    private static final int WHOLE_MESH_UNIT_QUADS = 4096;

    /** Region sample cap when a whole mesh is submitted. */
    private static final int WHOLE_MESH_REGION_SAMPLES = 1 << 20;

    /**
     * Byte allowance per thread for whole-mesh renders, multiplied by the thread count in the
     * budget.
     */
    private static final long WHOLE_MESH_THREAD_BYTES = 8L << 20;

    private final int threads;
    private final Parallel parallel;
    /**
     * Weak keys let a chain be collected once its texture is no longer referenced elsewhere; the
     * synchronized wrapper serializes concurrent lookups.
     */
    private final Map<Texture, MipChain> mips = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Builds a texture's chain on the first request and returns the cached chain afterwards.
     */
    private final Function<Texture, MipChain> mipsOf = t -> mips.computeIfAbsent(t, MipChain::of);

    /** The arenas frames share; rebuilt, not grown, when the budget changes. */
    private Workspace workspace = new Workspace();
    private RenderBudget lastBudget;
    /** Frame counter; each frame gets the next number. */
    private long frames;

    public Rasterizer(int threads, Checkpoint checkpoint) {
        // Budgets count at least one thread even when zero or a negative number is passed.
        this.threads = Math.max(1, threads);
        parallel = new Parallel(threads, checkpoint);
    }

    /** Renders a whole mesh under a budget sized for the view. */
    public int[] render(Mesh mesh, RenderView view, Lighting lighting, Background background, Focus focus) throws InterruptedException {
        check(view);
        // Full supersampled sample count, computed in long: 1920x1080 at supersample 2 gives
        // 8,294,400, so the region cap below becomes 1 << 20 = 1,048,576.
        long wholeSamples = (long) view.width() * view.supersample() * view.height() * view.supersample();
        RenderBudget budget = new RenderBudget(
            Long.MAX_VALUE, threads,
            (int) Math.min(wholeSamples, WHOLE_MESH_REGION_SAMPLES),
            0L, 0L, 16L << 20,
            (long) threads * WHOLE_MESH_THREAD_BYTES
        );
        return render(SceneMesh.of(mesh, WHOLE_MESH_UNIT_QUADS), view, lighting, background, focus, budget);
    }

    /** Renders one frame of the scene under the given budget. */
    public synchronized int[] render(
        SceneMesh scene, RenderView view, Lighting lighting, Background background, Focus focus, RenderBudget budget
    ) throws InterruptedException {
        // Synchronized, so one frame at a time uses the workspace; settle() in finally resets
        // samplers, translucent lists and the mesher even after an exception.
        check(view);
        try {
            return frame(scene, view, lighting, background, focus, budget).render();
        } finally {
            settle();
        }
    }

    /** Builds the shadow map of the scene along the given light direction. */
    synchronized ShadowMap shadowMap(SceneMesh scene, RenderView view, float[] toSun, RenderBudget budget)
        throws InterruptedException
    {
        try {
            // Lighting, background and focus are null, because only shadows() runs on this frame.
            return frame(scene, view, null, null, null, budget).shadows(toSun);
        } finally {
            settle();
        }
    }

    /** Drops the held arenas; the next frame starts with fresh ones. */
    public synchronized void release() {
        // Clearing lastBudget makes the next frame() build a workspace even when its budget equals
        // the previous one.
        workspace = new Workspace();
        lastBudget = null;
    }

    /** The arenas' footprint right now. */
    public synchronized long heldBytes() {
        return workspace.held();
    }

    /** The high-water mark of arena bytes during the latest frame. */
    synchronized long peakBytes() {
        return workspace.peak;
    }

    private Frame frame(SceneMesh scene, RenderView view, Lighting lighting, Background background, Focus focus, RenderBudget budget) {
        Objects.requireNonNull(budget, "budget");
        // A new budget rebuilds the arenas.
        if (!budget.equals(lastBudget)) {
            workspace = new Workspace();
            lastBudget = budget;
        }
        // Peak restarts each frame, so peakBytes() covers only the latest frame.
        workspace.peak = 0;
        // ++frames numbers frames from 1.
        return new Frame(
            workspace, parallel, ++frames, mipsOf,
            scene, view, lighting, background, focus, budget
        );
    }

    /** Clears the per-frame state once a frame is done. */
    private void settle() {
        workspace.prepared.clearSamplers();
        workspace.translucent.clear();
        // Uses the thread count of the budget just rendered; frame() has set lastBudget by this
        // point.
        workspace.mesher.settle(lastBudget.threads());
    }

    /**
     * The supersampled size must fit within GUARD pixels on each axis: width 4096 at supersample 4
     * gives 16384 and passes, while 4097 is rejected.
     */
    private static void check(RenderView view) {
        int ss = view.supersample();
        if (ss != 1
            && ss != 2
            && ss != 4)
        {
            throw new IllegalArgumentException("supersample must be 1, 2 or 4: " + ss);
        }
        int width = view.width();
        int height = view.height();
        if (width <= 0
            || height <= 0
            || width * ss > Projection.GUARD
            || height * ss > Projection.GUARD)
        {
            throw new IllegalArgumentException("image size out of range: " + width + "x" + height);
        }
    }

    @Override
    public void close() {
        // Shuts down the worker pool; the arenas and mip cache are left to the garbage collector.
        parallel.close();
    }

    /** The arenas frames write into, reused from frame to frame until the budget changes. */
    static final class Workspace {

        final RegionBuffers buffers = new RegionBuffers();
        final HiZ hiz = new HiZ();
        final ShadowMap shadow = new ShadowMap();
        final Prepared prepared = new Prepared();
        final Bins bins = new Bins();
        final TranslucentPass translucent = new TranslucentPass();
        final UnitMesher mesher = new UnitMesher();

        long[] candidates = new long[0];

        int[] batch = new int[0];
        int[] offsets = new int[0];

        long peak;

        /**
         * Sum of the arena capacities in bytes: 8 per long in candidates, 4 per int in batch and
         * offsets, and each arena's own bytes() for the rest.
         */
        long held() {
            return buffers.bytes()
                + hiz.bytes()
                + shadow.bytes()
                + prepared.bytes()
                + bins.bytes()
                + translucent.bytes()
                + mesher.bytes()
                + 8L * candidates.length
                + 4L * (batch.length + offsets.length);
        }

        /**
         * Peak only rises here until frame() resets it.
         */
        void account() {
            peak = Math.max(peak, held());
        }
    }

}
