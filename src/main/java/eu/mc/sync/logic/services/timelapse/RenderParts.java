/*
 * Wires snapshots and host settings into one RenderPipeline whose heavy parts are built on demand
 * and kept until the client resources change or the pipeline closes. The flow for a render runs
 * through load, which fetches a world; prepare, which meshes it on a shared thread pool after
 * prefetching skins; frame, which settles camera, fog and lighting; and raster, which draws under
 * the rasterizer's lock with the caller's checkpoint. Mesh state is guarded by the pipeline's
 * monitor. close tears everything down and marks memory as not baked. open allows lazy rebuilding
 * again.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.Camera;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderView;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.api.Sky;
import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.job.FrameSetup;
import eu.mc.sync.logic.services.timelapse.render.job.MctmWriter;
import eu.mc.sync.logic.services.timelapse.render.job.RenderMemory;
import eu.mc.sync.logic.services.timelapse.render.job.RenderPipeline;
import eu.mc.sync.logic.services.timelapse.render.job.RenderReadiness;
import eu.mc.sync.logic.services.timelapse.render.light.CameraSettings;
import eu.mc.sync.logic.services.timelapse.render.light.Environment;
import eu.mc.sync.logic.services.timelapse.render.light.MinecraftLighting;
import eu.mc.sync.logic.services.timelapse.render.light.Outline;
import eu.mc.sync.logic.services.timelapse.render.light.SkyBackground;
import eu.mc.sync.logic.services.timelapse.render.light.SkyPreset;
import eu.mc.sync.logic.services.timelapse.render.light.TimelapseView;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshBuilder;
import eu.mc.sync.logic.services.timelapse.render.mesh.MeshOptions;
import eu.mc.sync.logic.services.timelapse.render.mesh.ModelBlockSource;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;
import eu.mc.sync.logic.services.timelapse.render.raster.Focus;
import eu.mc.sync.logic.services.timelapse.render.raster.Rasterizer;
import eu.mc.sync.logic.services.timelapse.render.skin.SkinCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Builds the render pipeline that timelapse rendering draws with. Its parts are built lazily on
 * first use.
 */
final class RenderParts {
    /**
     * Only static members are used; no instance is ever made.
     */
    private RenderParts() {
    }

    /**
     * The renderer behind every render job, reading worlds from {@code snapshots}.
     */
    static RenderPipeline assemble(TimelapseFolder folder, SnapshotSource snapshots,
                                   TimelapseService.Host host) {
        // Only stores its arguments; renderers, pools and the rasterizer are created later, on
        // first use.
        return new Parts(new HostInputs(folder, host), snapshots);
    }

    /**
     * What the parts are built from -- the slice of the server the renderer needs.
     */
    interface Inputs {
        RenderReadiness readiness();

        Optional<Assets> assets();

        /**
         * Worker count read when the mesh pool or the rasterizer is created; a later change takes
         * effect only after close rebuilds them.
         */
        int threads();

        /**
         * Passed to the skin cache as a method reference, so it is asked anew each time rather
         * than fixed at creation.
         */
        boolean acceptDownload();

        /**
         * Read once, when the shared skin cache is first created.
         */
        Path skins();

        /**
         * Handed to the mesh exporter on every export.
         */
        Path temp();

        /** Re-open after {@link #close()}; does nothing by default. */
        default void open() {
        }

        /** Stop with the service; does nothing by default. */
        default void close() {
        }
    }

    /**
     * The {@link RenderPipeline} with real parts, built lazily and re-used across renders. Parts
     * are held until the client resources change or the pipeline is closed; {@code RenderMemory}
     * reports whether they are baked.
     */
    static final class Parts implements RenderPipeline {
        /**
         * Guarded by this object's monitor, like every mutable field below except the volatile
         * ones.
         */
        private final Inputs inputs;
        private final SnapshotSource snapshots;
        /**
         * Set by close and cleared by open; requireOpen turns it into an InterruptedException so
         * work begun after close stops.
         */
        private volatile boolean closed;

        /**
         * Compared by identity, so any new Assets instance, even an equal one, forces the
         * renderers to be rebuilt.
         */
        private Assets builtFor;
        private MeshRenderers renderers;
        /**
         * Keyed by the switch mask (1 = entities, 2 = players, so 0 to 3); cleared whenever the
         * renderers are rebuilt, because each builder captures the renderers it was made with.
         */
        private final Map<Integer, MeshBuilder> meshes = new HashMap<>();
        /**
         * Created once and kept across renderer rebuilds and across close.
         */
        private SkinCache skins;
        private ExecutorService meshThreads;
        private Rasterizer rasterizer;

        /**
         * The pass the open draw carries. Volatile: the rasterizer reads it from its own threads.
         */
        private volatile Checkpoint checkpoint = Checkpoint.NONE;

        /**
         * What the camera frames, kept while nothing that decides it changes: see
         * {@link FrameFraming}.
         */
        private final FrameFraming framings = new FrameFraming();

        /**
         * Builds nothing; see meshBuilder and draw for when the parts appear.
         */
        Parts(Inputs inputs, SnapshotSource snapshots) {
            this.inputs = inputs;
            this.snapshots = snapshots;
        }

        @Override
        public RenderReadiness readiness() {
            return inputs.readiness();
        }

        @Override
        public Optional<Assets> assets() {
            return inputs.assets();
        }

        @Override
        public synchronized void open() {
            // Only clears the stop flag; parts torn down by close are rebuilt lazily by the next
            // call that needs them.
            closed = false;
            inputs.open();
        }

        @Override
        public synchronized void close() {
            // Setting the flag first makes any later requireOpen fail. shutdownNow interrupts mesh
            // tasks still running. RenderMemory.baked(false) undoes the baked(true) set in
            // meshBuilder, and clearing builtFor forces the next use to rebuild the renderers.
            closed = true;
            if (meshThreads != null) {
                meshThreads.shutdownNow();
                meshThreads = null;
            }
            if (rasterizer != null) {
                rasterizer.close();
                rasterizer = null;
            }
            inputs.close();
            renderers = null;
            RenderMemory.baked(false);
            meshes.clear();
            builtFor = null;
        }

        /** Builds the mesh stage ahead of the first render without rendering anything. */
        void warm() throws InterruptedException {
            // Uses the builder with both switches off (key 0), which also creates the renderers,
            // the skin cache and the mesh pool; it fails like any render when closed or when
            // assets are absent.
            meshBuilder(false, false);
        }

        private void requireOpen() throws InterruptedException {
            if (closed) {
                throw new InterruptedException("the renderer is stopped");
            }
        }

        private Assets requireAssets() {
            // An empty Optional means resources are not loaded; this is surfaced as
            // IllegalStateException rather than as a checked exception.
            return assets().orElseThrow(() -> new IllegalStateException("client resources not ready"));
        }

        @Override
        public RenderWorld load(String area, long time) throws IOException {
            // A missing snapshot becomes FileNotFoundException, which outline catches to skip that
            // time; outline closes every world it loads.
            RenderWorld world = snapshots.world(area, time);
            if (world == null) {
                throw new FileNotFoundException("no snapshot of " + area + " at " + time);
            }
            return world;
        }

        @Override
        public SceneMesh prepare(RenderWorld world, RenderJobSettings settings,
                                 RenderBudget budget, Checkpoint checkpoint) throws InterruptedException {
            // A lazily decoded world gets its section cache size and thread count from the budget
            // before any section is read.
            if (world instanceof LazySnapshotWorld lazy) {
                lazy.limit(budget.sectionLruBytes(), budget.threads());
            }
            RenderJobSettings.Scene scene = settings.scene();
            // Must run before the prefetch: it creates the skin cache that the prefetch fills, and
            // it checks open state and assets.
            MeshBuilder builder;
            ExecutorService pool;
            synchronized (this) {
                builder = meshBuilder(scene.entities(), scene.players());
                pool = meshThreads;
            }
            // Fetch the skins the scene will sample before it is meshed.
            SkinPrefetch.fetch(skins, SkinPrefetch.urls(world, scene), checkpoint);
            // Meshing runs on the shared mesh pool. The wrapper ties the builder's pool and the
            // rasterizer's memory to the scene's close.
            try {
                return new Pooled(builder.scene(world, options(world, settings), pool, checkpoint, budget),
                        builder, this::releaseRaster);
            } catch (RejectedExecutionException refused) {
                // A close during the prefetch shut the pool down: that is a stop, not a failure.
                requireOpen();
                throw refused;
            }
        }

        /**
         * Bytes the rasterizer holds, or zero when there is no rasterizer.
         */
        synchronized long rasterHeldBytes() {
            // Synchronized so it cannot see the field between close nulling it and a draw
            // re-creating it.
            return rasterizer == null ? 0 : rasterizer.heldBytes();
        }

        private void releaseRaster() {
            // The field is read under the pipeline lock, but release runs outside it; after close
            // the field is null and nothing is released.
            Rasterizer current;
            synchronized (this) {
                current = rasterizer;
            }
            if (current != null) {
                current.release();
            }
        }

        /**
         * A scene mesh that, when closed, also returns the builder's pool and releases the
         * rasterizer's held memory.
         */
        private record Pooled(SceneMesh scene, MeshBuilder builder, Runnable releaseRaster) implements SceneMesh {
            /**
             * Every query goes straight to the wrapped scene; only close adds work.
             */
            @Override
            public int units() {
                return scene.units();
            }

            @Override
            public void bounds(int unit, float[] minMax6) {
                scene.bounds(unit, minMax6);
            }

            @Override
            public int quads(int unit) {
                return scene.quads(unit);
            }

            @Override
            public int translucentQuads(int unit) {
                return scene.translucentQuads(unit);
            }

            @Override
            public void sceneBounds(double[] min3, double[] max3) {
                scene.sceneBounds(min3, max3);
            }

            @Override
            public void mesh(int unit, Mesh into) throws InterruptedException {
                scene.mesh(unit, into);
            }

            @Override
            public void close() {
                // The finally block returns the pool and frees raster memory even when the scene's
                // own close throws.
                try {
                    scene.close();
                } finally {
                    builder.releasePool();
                    releaseRaster.run();
                }
            }
        }

        /**
         * One raster draw, held under the rasterizer's lock and the open render's checkpoint;
         * {@link #draw} owns both so no caller can use one without the other.
         */
        private interface Drawing {
            int[] draw(Rasterizer rasterizer) throws InterruptedException;
        }

        private static MeshOptions options(RenderWorld world, RenderJobSettings settings) {
            RenderJobSettings.Scene scene = settings.scene();
            // A null cut becomes Integer.MAX_VALUE, so no block is cut off. The mesh options treat
            // entities as wanted when either entities or players are on.
            Integer cut = settings.look().cutAboveY();
            return new MeshOptions(settings.look().light().ambientOcclusion(),
                    cut == null ? Integer.MAX_VALUE : cut, scene.blockEntities(),
                    scene.entities() || scene.players(), biomeZoomSeed(world),
                    new MeshOptions.View(settings.camera().yaw(), settings.camera().pitch()));
        }

        /**
         * The carried seed, or zero when the world carries none.
         */
        private static long biomeZoomSeed(RenderWorld world) {
            // Only the two snapshot world types carry a seed; any other world gets 0.
            if (world instanceof LazySnapshotWorld lazy) {
                return lazy.biomeZoomSeed();
            }
            if (world instanceof SnapshotWorld snapshot) {
                return snapshot.biomeZoomSeed();
            }
            return 0L;
        }

        /**
         * The mesh builder for the given switches. The renderers are rebuilt when the client
         * resources change, the skin cache is shared across them, and builders are cached per
         * combination of switches.
         */
        private synchronized MeshBuilder meshBuilder(boolean entities, boolean players)
                throws InterruptedException {
            requireOpen();
            Assets assets = requireAssets();
            // A rebuild happens on first use, after close (renderers is null), or when the Assets
            // instance is no longer the one built for.
            if (renderers == null || builtFor != assets) {
                if (skins == null) {
                    skins = new SkinCache(inputs.skins(), inputs::acceptDownload);
                }
                renderers = new MeshRenderers(assets, skins);
                RenderMemory.baked(true);
                meshes.clear();
                builtFor = assets;
            }
            // The pool is sized once; it is replaced only after close has shut it down.
            if (meshThreads == null) {
                meshThreads = Executors.newFixedThreadPool(threads(),
                        DaemonThreads.numbered("timelapse-mesh").lowPriority());
            }
            // A local copy is taken so the builder lambda captures the renderers that are current
            // right now.
            MeshRenderers current = renderers;
            // The key packs the switches, so entities alone maps to 1, players alone to 2, and
            // both to 3.
            return meshes.computeIfAbsent((entities ? 1 : 0) | (players ? 2 : 0), switches -> new MeshBuilder(
                    new ModelBlockSource(current.blocks(), assets), assets, current.passes(entities, players),
                    0L));
        }

        /**
         * The union of the held outlines over every distinct time, or the focus corners when that
         * union is empty.
         */
        @Override
        public List<double[]> outline(String area, List<Long> times, RenderJobSettings settings,
                                      Checkpoint checkpoint) throws IOException, InterruptedException {
            Integer cut = settings.look().cutAboveY();
            // The same switch test frame uses, so outlines and single-frame framing agree on
            // whether entities count.
            boolean entities = framesEntities(settings);
            // Each distinct time once; a snapshot that is gone is skipped.
            List<List<double[]>> held = new ArrayList<>();
            Box focus = null;
            // LinkedHashSet drops repeats but keeps first-seen order, so [5, 5, 9] loads times 5
            // and 9 once each.
            for (long time : new LinkedHashSet<>(times)) {
                // Checked before each load so a cancelled job stops between snapshots.
                checkpoint.pass();
                RenderWorld world;
                try {
                    world = load(area, time);
                } catch (FileNotFoundException gone) {
                    continue;
                }
                try {
                    held.add(Outline.held(world, cut, entities));
                    // Overwritten each pass, so the fallback uses the focus of the last world that
                    // loaded.
                    focus = world.focus();
                } finally {
                    world.close();
                }
            }
            List<double[]> union = Outline.union(held);
            // When no snapshot loaded at all, focus stays null and the empty union is returned as
            // is.
            return union.isEmpty() && focus != null ? Outline.corners(focus, cut) : union;
        }

        @Override
        public FrameSetup frame(RenderWorld world, RenderJobSettings settings, double position,
                                int width, int height) {
            // Outlines this one world; the list-taking overload below does the rest.
            return frame(world, settings, Outline.of(world, settings.look().cutAboveY(), framesEntities(settings)),
                    position, width, height);
        }

        /**
         * Whether entities or players count towards what the camera frames.
         */
        private static boolean framesEntities(RenderJobSettings settings) {
            return settings.scene().entities() || settings.scene().players();
        }

        /**
         * Same as {@link #frame(RenderWorld, RenderJobSettings, double, int, int)} around a known
         * outline.
         */
        @Override
        public FrameSetup frame(RenderWorld world, RenderJobSettings settings, List<double[]> outline,
                                double position, int width, int height) {
            CameraSettings camera = camera(settings.camera());
            // The framing is reused while what decides it stays the same.
            FrameFraming.Framing framing = framings.of(outline, settings, camera, width, height);
            TimelapseView.Shot shot = TimelapseView.shot(
                    framing.outline(), camera, width, height, position);
            FrameSetup.Fog fog = fog(settings.scene(), shot, framing.outline(), width, height);
            RenderJobSettings.Light light = settings.look().light();
            // Without fog, both fade distances are positive infinity, so nothing fades.
            RenderView view = new RenderView(
                    shot.camera(TimelapseView.drawn(world)),
                    width, height, settings.quality().supersample(), sky(settings, position),
                    light.ambientOcclusion(), light.shadows(), light.intensity(),
                    fog == null ? Double.POSITIVE_INFINITY : fog.start(),
                    fog == null ? Double.POSITIVE_INFINITY : fog.end(),
                   world.gameTick());
            // The sky preset name comes from the per-position frame view, while the sky object was
            // built from the background settings.
            return lit(world, view, shot.target(), settings.frameView(position).sky(),
                    framing, fog);
        }

        /**
         * The backdrop the background and weather settings ask for.
         *
         * @param position the view's place in the timelapse, for a cycling sky
         */
        private static Sky sky(RenderJobSettings settings, double position) {
            RenderJobSettings.Background background = settings.background();
            // Enum names are lowercased with Locale.ROOT so the preset names do not change with
            // the default locale.
            return SkyPreset.sky(background.type().name().toLowerCase(Locale.ROOT),
                   background.sky(), background.color(), background.clouds(), background.skyCycle(),
                    settings.look().weather().name().toLowerCase(Locale.ROOT), position);
        }

        /**
         * No fog unless the scene draws the surroundings; otherwise the fade's start and end from
         * the scene's radii and how far the ground reaches in the shot.
         */
        private static FrameSetup.Fog fog(RenderJobSettings.Scene scene, TimelapseView.Shot shot,
                                          List<double[]> outline, int width, int height) {
            // Only a scene that draws surroundings gets a fade.
            if (!scene.surroundings()) {
                return null;
            }
            // The start depends on both radii and on how far the ground reaches in this shot from
            // the outline's lowest point; the end is derived from that start.
            double start = TimelapseView.fogStart(scene.radius(), scene.farRadius(),
                    TimelapseView.groundReach(shot, TimelapseView.lowest(outline), width, height));
            return new FrameSetup.Fog(start, TimelapseView.fogEnd(scene.radius(), scene.farRadius(), start),
                    scene.radius(), scene.farRadius());
        }

        /**
         * Lighting and backdrop from the environment at the biome looked at and the view's sky.
         */
        private FrameSetup lit(RenderWorld world, RenderView view, double[] lookAt, String skyPreset,
                               FrameFraming.Framing framing, FrameSetup.Fog fog) {
            // Throws IllegalStateException if resources were dropped since prepare.
            Assets assets = requireAssets();
            Camera eye = view.camera();
            // Lighting follows the biome under the shot's target point, not the world's focus.
            Environment environment = Environment.of(assets, world.dimension(), biomeAt(world, lookAt), view.sky());
            SkyBackground behind = new SkyBackground(environment, view.sky(), assets, eye, view.tick());
            // Zenith and horizon colours keep only their low 24 bits.
            return new FrameSetup(view, new MinecraftLighting(environment, view.brightness()), behind::colour,
                    skyPreset, behind.zenith() & 0xFFFFFF, behind.horizon() & 0xFFFFFF,
                    framing.autoRadius(), framing.autoTarget(), framing.outline(), fog);
        }

        private static CameraSettings camera(RenderJobSettings.Camera camera) {
            RenderJobSettings.Target target = camera.target();
            // A missing target stays null rather than becoming a zero point.
            return new CameraSettings(camera.yaw(), camera.pitch(), camera.zoom(),
                    target == null ? null : new double[]{target.x(), target.y(), target.z()},
                    camera.perspective(), camera.fov(), camera.orbit());
        }

        private static String biomeAt(RenderWorld world, double[] point) {
            // Math.floor, unlike an int cast, sends -0.5 to -1 instead of 0, so negative
            // coordinates hit the right block.
            int index = world.biomeAt((int) Math.floor(point[0]), (int) Math.floor(point[1]), (int) Math.floor(point[2]));
            // An index outside the biome list, negative included, yields null.
            return index >= 0 && index < world.biomes().size() ? world.biomes().get(index) : null;
        }

        @Override
        public int[] raster(RenderWorld world, SceneMesh scene, FrameSetup setup,
                            RenderBudget budget, Checkpoint pass) throws InterruptedException {
            // All rasterizer access goes through draw, so each render holds the lock and publishes
            // its checkpoint.
            return draw(pass, rasterizer -> rasterizer.render(scene, setup.view(), setup.lighting(),
                    setup.background(), focus(world), budget));
        }

        @Override
        public void exportMesh(RenderWorld world, SceneMesh scene, FrameSetup setup, OutputStream out,
                               Checkpoint checkpoint) throws IOException, InterruptedException {
            MctmWriter.write(scene, world.focus(), setup, out, inputs.temp(), checkpoint);
        }

        /**
         * Holds the rasterizer and the checkpoint together for one draw: both are taken here and
         * nowhere else, so no caller can reach the rasterizer without the checkpoint the draw
         * carries.
         */
        private int[] draw(Checkpoint pass, Drawing drawing) throws InterruptedException {
            Rasterizer current;
            synchronized (this) {
                // Checked under the lock so a closed pipeline never creates a new rasterizer.
                requireOpen();
                if (rasterizer == null) {
                    // The rasterizer checks the pass of whichever draw currently holds it.
                    rasterizer = new Rasterizer(threads(), () -> checkpoint.pass());
                }
                current = rasterizer;
            }
            int[] pixels;
            // Locking the rasterizer itself lets only one draw use it at a time, while other
            // pipeline calls stay free.
            synchronized (current) {
                // The rasterizer's supplier reads this field on every check, so it must point at
                // this draw's pass for the whole draw. The finally block resets it to NONE so no
                // later check reaches a finished job's checkpoint.
                checkpoint = pass;
                try {
                    pixels = drawing.draw(current);
                } finally {
                    checkpoint = Checkpoint.NONE;
                }
            }
            return pixels;
        }

        private static Focus focus(RenderWorld world) {
            Box box = world.focus();
            // Max X and Z each get one added, so a box spanning 0 to 15 becomes a Focus from 0 to
            // 16.
            return new Focus(box.minX(), box.minZ(), box.maxX() + 1, box.maxZ() + 1);
        }

        private int threads() {
            return inputs.threads();
        }
    }
}
