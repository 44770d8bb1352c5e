/*
 * Renders a single frame into an output pixel array at the view's size, while projecting and
 * rasterizing at the supersampled size. An optional shadow pass first fills a shadow map from the
 * light. The supersampled screen is then cut into square regions, and each region runs candidate
 * selection, an opaque pass in budget-sized batches with hierarchical-depth culling, tile
 * resolving, one or more translucent blend rounds, and downsampling into out. All working buffers
 * come from the shared Workspace and are reset per region, so regions run one after another; the
 * batch fields are likewise shared by startBatch, fits, add and mesh.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderView;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Renders one frame region by region, using the buffers of a pooled {@link Rasterizer.Workspace}.
 */
final class Frame {

    private static final int TILE = Bins.TILE;
    private static final long BIN_BYTES = 24L;

    private final Rasterizer.Workspace workspace;
    private final Parallel parallel;
    private final SceneMesh scene;
    private final RenderView view;
    private final Lighting lighting;
    private final Background background;
    private final Focus focus;
    private final RenderBudget budget;
    private final long id;
    private final Function<Texture, MipChain> mips;

    private final int units;
    private final Projection projection;
    private final UnitScreen screen;
    private final QuadProjector projector;
    /**
     * Output pixels at the view's own size; the projection is larger by the supersample factor.
     */
    private final int[] out;
    /**
     * Set by render before any region is drawn; it stays null when shadows are off, the light
     * casts none or no unit has quads, and shader() passes it on unchanged.
     */
    private ShadowMap shadow;

    /**
     * Running totals of the batch being packed: reset by startBatch and grown by add.
     */
    private int batchCount;
    private long batchQuads;
    private int batchLargest;
    private int scratchLargest;

    Frame(Rasterizer.Workspace workspace, Parallel parallel, long id, Function<Texture, MipChain> mips,
          SceneMesh scene, RenderView view, Lighting lighting, Background background, Focus focus,
          RenderBudget budget) {
        this.workspace = workspace;
        this.parallel = parallel;
        this.id = id;
        this.mips = mips;
        this.scene = scene;
        this.view = view;
        this.lighting = lighting;
        this.background = background;
        this.focus = focus;
        this.budget = budget;
        this.units = scene.units();
        this.projection = Projection.of(view.camera(), view.width() * view.supersample(), view.height() * view.supersample());
        this.screen = new UnitScreen(projection);
        this.projector = new QuadProjector(projection);
        this.out = new int[view.width() * view.height()];
    }

    int[] render() throws InterruptedException {
        if (view.shadows() && lighting.castsShadows() && anyQuads()) {
            this.shadow = shadows(lighting.lightDirection());
        }
        int width = projection.width;
        int height = projection.height;
        // One region covers the whole supersampled frame when the budget allows it, else square
        // regions of regionEdge, with regions at the right and bottom edges trimmed to the frame.
        int edge = budget.wholeFrame(view.width(), view.height(), view.supersample())
            ? Math.max(width, height) : budget.regionEdge();
        for (int y = 0; y < height; y += edge) {
            for (int x = 0; x < width; x += edge) {
                region(x, y, Math.min(edge, width - x), Math.min(edge, height - y));
            }
        }
        return out;
    }

    /** The scene's opaque quads rendered into the shadow map's depth from the light along
     *  {@code direction}, in batches that fit the budget. */
    ShadowMap shadows(float[] direction) throws InterruptedException {
        double[] min = new double[3];
        double[] max = new double[3];
        scene.sceneBounds(min, max);
        ShadowMap map = workspace.shadow;
        map.fit(direction, min, max);
        Projection light = map.projection();
        Bins bins = workspace.bins;
        // The light map is binned as one region spanning all its tiles from tile 0, 0.
        bins.region(0, 0, Math.ceilDiv(light.width, TILE), Math.ceilDiv(light.height, TILE));
        Prepared prepared = workspace.prepared;
        float[] depth = map.depth();
        // unit is not advanced on a break, so a unit that did not fit opens the next batch, where
        // fits always accepts it; every round therefore makes progress.
        for (int unit = 0; unit < units; ) {
            startBatch();
            for (; unit < units; unit++) {
                int opaque = opaque(unit);
                if (opaque == 0) {
                    continue;
                }
                if (!fits(opaque, scene.quads(unit))) {
                    break;
                }
                add(unit, opaque);
            }
            // An empty batch means no unit with opaque quads remains.
            if (batchCount == 0) {
                return map;
            }
            // Copies opaque quads into prepared without offering translucent ones; binning with
            // shadow true culls no faces.
            mesh(batchCount, true, false);
            bins.opaque(prepared, light, true, parallel);
            workspace.account();
            parallel.forEach(bins.tiles(), () -> {
                TileRaster raster = new TileRaster(light).target(depth);
                return tile -> {
                    // Tiles with an empty run are skipped.
                    if (bins.start[tile] < bins.start[tile + 1]) {
                        raster.begin(bins, tile);
                        raster.drawOpaque(prepared, bins, tile);
                    }
                };
            });
        }
        return map;
    }

    private void region(int x0, int y0, int width, int height) throws InterruptedException {
        RegionBuffers buffers = workspace.buffers;
        buffers.reset(x0, y0, width, height);
        Bins bins = workspace.bins;
        // Region origin in tiles by integer division of its pixel origin.
        bins.region(x0 / TILE, y0 / TILE, Math.ceilDiv(width, TILE), Math.ceilDiv(height, TILE));
        workspace.hiz.reset(bins);

        int candidates = candidates(x0, y0, x0 + width - 1, y0 + height - 1);
        opaquePass(candidates);
        // Units made only of translucent quads are meshed here just to offer their quads; mixed
        // units already offered theirs while being meshed in the opaque pass.
        mesh(translucentUnits(candidates, true), false, true);
        // Every tile is resolved before the first blend.
        parallel.forEach(bins.tiles(), () -> {
            FrameTile tile = frameTile();
            return index -> tile.resolve(bins, index);
        });

        TranslucentPass pass = workspace.translucent;
        blend();
        // Each further round after pass.next() re-meshes every translucent candidate, not only the
        // purely translucent ones, and blends again.
        while (pass.more()) {
            pass.next();
            mesh(translucentUnits(candidates, false), false, true);
            blend();
        }

        parallel.forEach(bins.tiles(), () -> {
            FrameTile tile = frameTile();
            return index -> tile.downsample(bins, index);
        });
        workspace.account();
    }

    /** Collects the units whose screen bounds meet the region, sorted by the complemented distance key of
     *  their nearest point, and starts the translucent pass for them. */
    private int candidates(int x0, int y0, int x1, int y1) {
        if (workspace.candidates.length < units) {
            workspace.candidates = new long[units];
        }
        long[] list = workspace.candidates;
        int count = 0;
        long translucent = 0;
        for (int unit = 0; unit < units; unit++) {
            if (scene.quads(unit) == 0 || !screen.project(scene, unit) || !screen.meets(x0, y0, x1, y1)) {
                continue;
            }
            // The key's complement fills the high 32 bits and the unit the low 32, so an ascending
            // sort puts larger keys first and breaks ties by unit: keys 5 and 9 become -6 and -10,
            // so key 9 sorts first.
            list[count++] = ((long) ~TranslucentPass.distanceKey(screen.nearest) << 32) | unit;
            translucent += scene.translucentQuads(unit);
        }
        Arrays.sort(list, 0, count);
        // Example: 1,920,000 translucent bytes give room for 10,000 quads; the count is clamped to
        // at least 1 and at most Integer.MAX_VALUE.
        long capacity = budget.translucentBytes() / TranslucentPass.QUAD_BYTES;
        workspace.translucent.begin((int) Math.min(Integer.MAX_VALUE, Math.max(1L, capacity)),
            translucent);
        return count;
    }

    private void opaquePass(int candidates) throws InterruptedException {
        Bins bins = workspace.bins;
        Prepared prepared = workspace.prepared;
        RegionBuffers buffers = workspace.buffers;
        HiZ hiz = workspace.hiz;
        // Batches are packed the same way as in shadows. Units hidden by the depth of earlier
        // batches are skipped, but hiz only changes between batches, so units within one batch are
        // not tested against each other.
        for (int next = 0; next < candidates; ) {
            startBatch();
            for (; next < candidates; next++) {
                int unit = (int) workspace.candidates[next];
                int opaque = opaque(unit);
                if (opaque == 0 || hidden(unit)) {
                    continue;
                }
                if (!fits(opaque, scene.quads(unit))) {
                    break;
                }
                add(unit, opaque);
            }
            if (batchCount == 0) {
                return;
            }
            mesh(batchCount, true, true);
            bins.opaque(prepared, projection, false, parallel);
            workspace.account();
            parallel.forEach(bins.tiles(), () -> {
                SurfaceShader shader = shader();
                shader.use(prepared);
                TileRaster raster = new TileRaster(projection).target(buffers, shader);
                return tile -> {
                    if (bins.start[tile] < bins.start[tile + 1]) {
                        raster.begin(bins, tile);
                        raster.drawOpaque(prepared, bins, tile);
                        // Updating the hierarchical depth after each tile's draw lets later
                        // batches cull against it.
                        hiz.update(tile, raster, buffers.depth);
                    }
                };
            });
        }
    }

    /** Batches the candidate units that have translucent quads and are not hidden; with
     *  {@code onlyTranslucent}, only those without opaque quads. */
    private int translucentUnits(int candidates, boolean onlyTranslucent) {
        startBatch();
        for (int i = 0; i < candidates; i++) {
            int unit = (int) workspace.candidates[i];
            if (scene.translucentQuads(unit) == 0
                || (onlyTranslucent && opaque(unit) > 0) || hidden(unit)) {
                continue;
            }
            // Zero opaque quads leaves batchQuads at 0; these batches are not checked by fits
            // because nothing is copied into prepared.
            add(unit, 0);
        }
        return batchCount;
    }

    private void blend() throws InterruptedException {
        TranslucentPass pass = workspace.translucent;
        if (pass.size() == 0) {
            return;
        }
        Bins bins = workspace.bins;
        Prepared quads = pass.quads;
        // ordered uses the frame's own projector on this thread, before the tiles run in parallel.
        bins.ordered(quads, pass.order(), pass.size(), projector);
        workspace.account();
        parallel.forEach(bins.tiles(), () -> {
            FrameTile tile = frameTile();
            return index -> tile.blend(quads, bins, index);
        });
    }

    private boolean hidden(int unit) {
        // screen holds the last projected unit, so this unit is projected again before its bounds
        // are read; the projection's result is not checked here.
        screen.project(scene, unit);
        return workspace.hiz.hides(screen.nearest, screen.x0, screen.y0, screen.x1, screen.y1);
    }

    private void startBatch() {
        batchCount = 0;
        batchQuads = 0;
        batchLargest = 0;
        // The largest scratch the mesher pool already holds.
        scratchLargest = workspace.mesher.largest();
    }

    /** Whether a unit joins the batch: the batch's opaque quads plus each worker's meshing scratch, sized
     *  for the largest unit or retained scratch, must stay within the batch budget. The first unit always
     *  fits. */
    private boolean fits(int opaque, int all) {
        if (batchCount == 0) {
            return true;
        }
        // Example: 1000 batched quads, a unit with 200 opaque and 250 quads in all, batchLargest
        // 400, 8 threads and 3 units already in the batch give 4 workers and 1200 * 184 + 4 * 400
        // * 156 = 470,400 bytes.
        long workers = Math.min(budget.threads(), batchCount + 1);
        long largest = Math.max(scratchLargest, Math.max(batchLargest, all));
        long bytes = (batchQuads + opaque) * 184L
            + workers * largest * UnitMesher.MESH_QUAD_BYTES;
        return bytes <= budget.batchBytes();
    }

    private void add(int unit, int opaque) {
        if (workspace.batch.length == batchCount) {
            workspace.batch = Arrays.copyOf(workspace.batch, Math.max(16, batchCount * 2));
        }
        workspace.batch[batchCount++] = unit;
        batchQuads += opaque;
        // Uses the unit's whole quad count, the same figure fits receives as all.
        batchLargest = Math.max(batchLargest, scene.quads(unit));
    }

    private int opaque(int unit) {
        return scene.quads(unit) - scene.translucentQuads(unit);
    }

    private void mesh(int count, boolean copy, boolean offer) throws InterruptedException {
        if (count == 0) {
            return;
        }
        // With copy, each unit gets a prefix offset of opaque counts so workers write disjoint
        // ranges of prepared: counts 3, 5 and 2 give offsets 0, 3 and 8 and a total of 10.
        if (copy) {
            if (workspace.offsets.length < count) {
                // Grown to the batch array's length, which is at least count.
                workspace.offsets = new int[workspace.batch.length];
            }
            int total = 0;
            for (int i = 0; i < count; i++) {
                workspace.offsets[i] = total;
                total += opaque(workspace.batch[i]);
            }
            workspace.prepared.reset(total);
        }
        // Each worker builds one Mesher, which holds a scratch entry for that worker's lifetime.
        parallel.forEach(count, budget.threads(), () -> new Mesher(copy, offer));
    }

    /** Meshes batched units; each worker keeps one pooled {@link UnitMesher.Scratch} entry for the pass
     *  and returns it when done. */
    private final class Mesher implements Parallel.Work {
        /**
         * Taken when the worker starts and returned in done.
         */
        private final UnitMesher.Scratch scratch = workspace.mesher.take(id, view.tick(), mips);
        /**
         * A projector per worker, because project writes its bounds into it.
         */
        private final QuadProjector own = new QuadProjector(projection);
        private final boolean copy;
        private final boolean offer;

        Mesher(boolean copy, boolean offer) {
            this.copy = copy;
            this.offer = offer;
        }

        @Override
        public void run(int item) throws InterruptedException {
            int unit = workspace.batch[item];
            Mesh mesh = scratch.mesh;
            scene.mesh(unit, mesh);
            census(unit, mesh);
            float[] vertices = mesh.vertices();
            // at is only used with copy.
            int at = copy ? workspace.offsets[item] : 0;
            for (int quad = 0, size = mesh.size(); quad < size; quad++) {
                if (mesh.layer(quad) != Layer.TRANSLUCENT) {
                    if (copy) {
                        workspace.prepared.set(at++, mesh, quad, unit, scratch.sampler(mesh.texture(quad)));
                    }
                    continue;
                }
                // Translucent quads are offered only if single-sided ones pass back-face culling
                // and the quad lands in the current region's tiles.
                if (offer && own.project(vertices, quad, !mesh.doubleSided(quad)) && workspace.bins.touches(own)) {
                    // Translucent quads are keyed by the distance of their centre, while candidate
                    // units are keyed by their nearest point.
                    int distance = TranslucentPass.distanceKey(Bins.centreDistance(vertices, quad, projection));
                    workspace.translucent.offer(mesh, quad, unit, quad, distance, scratch.sampler(mesh.texture(quad)));
                }
            }
        }

        @Override
        public void done() {
            workspace.mesher.give(scratch);
        }

        /** The meshing census: the quads a unit meshed to must match the counts the batch was packed by,
         *  or the buffers were sized for a different mesh. */
        private void census(int unit, Mesh mesh) {
            int translucent = 0;
            for (int quad = 0; quad < mesh.size(); quad++) {
                translucent += mesh.layer(quad) == Layer.TRANSLUCENT ? 1 : 0;
            }
            // A mismatch would let a unit write past its offset range in prepared into the next
            // unit's range.
            if (mesh.size() != scene.quads(unit) || translucent != scene.translucentQuads(unit)) {
                throw new IllegalStateException("unit " + unit + " meshed to " + mesh.size() + " quads ("
                    + translucent + " translucent), its census says " + scene.quads(unit) + " ("
                    + scene.translucentQuads(unit) + ")");
            }
        }
    }

    /**
     * A fresh shader per worker; shadow may be null here.
     */
    private SurfaceShader shader() {
        return new SurfaceShader(lighting, shadow, focus, view.camera(), view.fogStart(), view.fogEnd());
    }

    private FrameTile frameTile() {
        return new FrameTile(new TileRaster(projection), shader(), background, view.supersample(),
            view.width(), view.height(), out, workspace.buffers);
    }

    /**
     * Stops at the first unit with quads.
     */
    private boolean anyQuads() {
        for (int unit = 0; unit < units; unit++) {
            if (scene.quads(unit) > 0) {
                return true;
            }
        }
        return false;
    }
}
