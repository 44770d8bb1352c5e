/*
 * Turns a render snapshot into meshes in two ways. build() meshes every unit of a plan in parallel
 * and concatenates the results. scene() runs a census that meshes each unit once, records its
 * facts in a UnitIndex and offers the meshes to the shared SectionCache; the MeshScene it returns
 * can later re-read or re-mesh units. Both start from view(), which wraps the snapshot, and
 * plan(), which builds a UnitPlan over it. Section units (kind 0) are cached by content key, so
 * identical sections in later builds are reused. The cache lives as long as the builder and is
 * shared by every call.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderBudget;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;
import eu.mc.sync.logic.services.timelapse.render.raster.Checkpoint;

import java.util.Deque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;

/**
 * Meshes render snapshots, reusing section meshes from a content-keyed
 * cache across builds.
 */
public final class MeshBuilder {
	private final BlockSource blocks;
	private final BiomeColours colours;
	private final MeshPasses passes;
	private final Assets assets;
	private final SectionCache cache;
	/**
	 * Volatile because it may be set from another thread; each plan reads it once when it is made.
	 */
	private volatile UnitPlan.Granularity granularity = UnitPlan.Granularity.DEFAULT;

	public MeshBuilder(final BlockSource blocks, final Assets assets, final MeshPasses passes, final long cacheBytes) {
		this.blocks = blocks;
		this.assets = assets;
		colours = new BiomeColours(assets);
		this.passes = passes;
		cache = new SectionCache(cacheBytes);
	}

	/** The whole snapshot as one mesh - for one-shot consumers. */
	public Mesh build(final RenderWorld snapshot, final MeshOptions options, final Executor executor) {
		try {
			return build(snapshot, options, executor, Checkpoint.NONE);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into an unchecked
			// cancellation.
			Thread.currentThread().interrupt();
			throw new CancellationException("interrupted while meshing");
		}
	}

	/**
	 * As above, checking {@code checkpoint} while meshing.
	 *
	 * @throws InterruptedException if {@code checkpoint} throws it
	 */
	public Mesh build(
		final RenderWorld snapshot,
		final MeshOptions options,
		final Executor executor,
		final Checkpoint checkpoint
	) throws InterruptedException {
		final View view = view(snapshot, options);
		final UnitPlan plan = plan(view, options);
		// One slot per candidate: results merge in plan order whatever order the threads finish
		// in.
		final Mesh[] meshes = new Mesh[plan.candidates()];
		ParallelUnits.run(
			meshes.length, Runtime.getRuntime().availableProcessors(), executor, checkpoint,
			plan::worker, worker -> {},
			(candidate, worker) -> meshes[candidate] = unit(plan, candidate, worker));
		final Mesh out = new Mesh();
		for (final Mesh mesh : meshes) {
			// Null slots are sections that load turned down.
			if (mesh != null) {
				out.addAll(mesh);
			}
		}
		return out;
	}

	private Mesh unit(final UnitPlan plan, final int candidate, final UnitPlan.Worker worker) {
		final int kind = plan.kind(candidate);
		// Units other than sections are meshed directly and never cached on this path.
		if (kind != UnitPlan.SECTIONS) {
			final Mesh mesh = new Mesh();
			plan.mesh(kind, plan.item(candidate), mesh);
			return mesh;
		}
		// Fills the worker with the section; false means there is nothing to mesh.
		if (!plan.load(plan.sectionKey(plan.item(candidate)), worker)) {
			return null;
		}
		// The key is derived from the loaded content, so it can only be taken after load.
		final SectionKey key = plan.contentKey(worker);
		final Mesh cached = cache.get(key);
		if (cached != null) {
			// A hit returns the pooled mesh itself without meshing again.
			return cached;
		}
		final Mesh mesh = new Mesh();
		plan.meshSection(worker, mesh);
		cache.put(key, mesh);
		return mesh;
	}

	/**
	 * Bakes the snapshot into a scene, censusing the units and offering
	 * their meshes to the shared mesh cache.
	 */
	public SceneMesh scene(
		final RenderWorld snapshot,
		final MeshOptions options,
		final Executor executor,
		final Checkpoint checkpoint,
		final RenderBudget budget
	) throws InterruptedException {
		if (budget != null) {
			// Sets the pool's byte limit before the census begins offering meshes.
			cache.budget(budget.meshPoolBytes());
		}
		final UnitPlan plan = plan(view(snapshot, options), options);
		final UnitIndex.Builder census = new UnitIndex.Builder(plan);
		cache.startCensus();
		final Deque<UnitPlan.Worker> workers = new ConcurrentLinkedDeque<>();
		// A budget asks for at least one thread; without a budget, one thread per processor is
		// used.
		final int tasks = budget != null ? Math.max(1, budget.threads()) : Runtime.getRuntime().availableProcessors();
		// Units are processed in workOrder, so order[next] maps a task index to a candidate.
		final int[] order = plan.workOrder();
		ParallelUnits.run(
			order.length, tasks, executor, checkpoint,
			() -> new Census(plan.worker()), worker -> workers.add(worker.worker),
			(next, worker) -> census(plan, census, order[next], worker));
		return new MeshScene(plan, census.build(), cache, workers);
	}

	/** Meshes one unit for the census and offers the result to the cache. */
	private void census(final UnitPlan plan, final UnitIndex.Builder census, final int candidate, final Census worker) {
		final int kind = plan.kind(candidate);
		final int item = plan.item(candidate);
		final Mesh scratch = worker.scratch;
		// The scratch mesh is reused, so it is cleared before every unit.
		scratch.reset();
		final Object key;
		if (kind == UnitPlan.SECTIONS) {
			if (!plan.load(plan.sectionKey(item), worker.worker)) {
				return;
			}
			final SectionKey content = plan.contentKey(worker.worker);
			// Recorded before the cache lookup, so the scene can find the section by its key even
			// when the pool already holds it.
			census.contentKey(candidate, content);
			final Mesh pooled = cache.get(content);
			if (pooled != null) {
				// A pool hit is recorded from the pooled mesh and not offered again.
				census.record(candidate, pooled);
				return;
			}
			plan.meshSection(worker.worker, scratch);
			key = content;
		} else {
			plan.mesh(kind, item, scratch);
			// Scoped to this plan, so closing the scene can evict exactly these entries.
			key = new MeshScene.UnitKey(plan, kind, item);
		}
		census.record(candidate, scratch);
		// Sections are always offered, even empty ones; other units only when they hold quads.
		if (kind == UnitPlan.SECTIONS || scratch.size() > 0) {
			cache.offer(key, scratch);
		}
	}

	/** Per-worker census state: the plan worker and a scratch mesh reused for every unit. */
	private static final class Census {
		final UnitPlan.Worker worker;
		final Mesh scratch = new Mesh();

		Census(final UnitPlan.Worker worker) {
			this.worker = worker;
		}
	}

	/** The light probe of a snapshot, as the meshing sees it. */
	public LightProbe lightProbe(final RenderWorld snapshot, final MeshOptions options) {
		// Builds a complete view just to read its probe.
		return view(snapshot, options).probe();
	}

	public long cacheHits() {
		return cache.hits();
	}

	public long cacheMisses() {
		return cache.misses();
	}

	/** Frees the pooled meshes by setting the cache budget to zero. */
	public void releasePool() {
		cache.budget(0L);
	}

	long pooledBytes() {
		return cache.bytes();
	}

	/** Sets the unit granularity used by later plans. */
	void granularity(final UnitPlan.Granularity granularity) {
		this.granularity = granularity;
	}

	private View view(final RenderWorld snapshot, final MeshOptions options) {
		// The layers are applied in order: sectioned, then filled, then cut at cutAboveY.
		// SceneBlocks reads the cut world, while the plan also gets the uncut filled world.
		final FilledWorld filled = FilledWorld.of(SectionedWorld.of(snapshot), blocks);
		final RenderWorld world = CutWorld.of(filled, options.cutAboveY());
		final SceneBlocks sceneBlocks = new SceneBlocks(world, blocks);
		final BiomeTints tints = new BiomeTints(sceneBlocks.world(), colours, new BiomeZoom(options.biomeZoomSeed()));
		return new View(filled, sceneBlocks, tints, new WorldLightProbe(sceneBlocks, tints));
	}

	private UnitPlan plan(final View view, final MeshOptions options) {
		return new UnitPlan(
			view.blocks(), view.tints(), view.probe(), view.filled(), colours,
			assets.texture("block/water_still").orElse(null),
			passes, options, granularity
		);
	}

	/** The snapshot-local part of a pass: everything the units read. */
	private record View(FilledWorld filled, SceneBlocks blocks, BiomeTints tints, LightProbe probe) {
	}
}
