/*
 * Answers per-unit queries from the census index and fills meshes on request. A unit's mesh comes
 * from the shared pool when present; otherwise the unit is meshed again through the plan. Section
 * units are found by the content key recorded during the census, and other units by a UnitKey tied
 * to this plan. close() evicts only this scene's UnitKey entries and leaves content-keyed sections
 * in the pool for other scenes and builds.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.SceneMesh;

import java.util.Deque;

/// The census-built {@link SceneMesh}: unit facts from the index, meshes
/// taken from the shared pool or re-meshed on demand
final class MeshScene implements SceneMesh {
	private final UnitPlan plan;
	private final UnitIndex index;
	private final SectionCache pool;
	/// Plan workers kept from the census; a re-mesh borrows one and
	/// returns it, creating a new one when none is left.
	private final Deque<UnitPlan.Worker> workers;
	/// Set by {@link #close}; meshing fails afterwards.
	private volatile boolean closed;

	MeshScene(
		final UnitPlan plan,
		final UnitIndex index,
		final SectionCache pool,
		final Deque<UnitPlan.Worker> workers
	) {
		this.plan = plan;
		this.index = index;
		this.pool = pool;
		this.workers = workers;
	}

	@Override
	public int units() {
		return index.units();
	}

	@Override
	public void bounds(final int unit, final float[] minMax6) {
		index.bounds(unit, minMax6);
	}

	@Override
	public int quads(final int unit) {
		return index.quads(unit);
	}

	@Override
	public int translucentQuads(final int unit) {
		return index.translucentQuads(unit);
	}

	@Override
	public void sceneBounds(final double[] min3, final double[] max3) {
		index.sceneBounds(min3, max3);
	}

	@Override
	public void mesh(final int unit, final Mesh into) {
		if (closed) {
			throw new IllegalStateException("the scene is closed");
		}
		// Cleared first, so the result holds only this unit's quads.
		into.reset();
		final int kind = index.kind(unit);
		final Object key = kind == UnitPlan.SECTIONS ? index.contentKey(unit) : new UnitKey(plan, kind, index.item(unit));
		final Mesh pooled = pool.get(key);
		if (pooled != null) {
			// Copies the pooled quads and leaves the pool entry in place.
			into.addRange(pooled, 0, pooled.size());
			return;
		}
		if (kind != UnitPlan.SECTIONS) {
			// Re-meshed units other than sections are not put back into the pool.
			plan.mesh(kind, index.item(unit), into);
			return;
		}
		// Taking from and returning to the front reuses the most recently returned worker first.
		UnitPlan.Worker worker = workers.pollFirst();
		if (worker == null) worker = plan.worker();
		try {
			plan.load(index.sectionKey(unit), worker);
			plan.meshSection(worker, into);
		} finally {
			// The worker is returned in finally, so it goes back to the deque even when meshing
			// throws.
			workers.offerFirst(worker);
		}
	}

	/** Size of the resident index in bytes. */
	long indexBytes() {
		return index.bytes();
	}

	@Override
	public void close() {
		closed = true;
		// drop this scene's non-section units from the shared pool
		pool.removeIf(key -> key instanceof final UnitKey unitKey && unitKey.scene() == plan);
		// Drops the pooled workers. Any later mesh call is refused by the closed flag.
		workers.clear();
	}

	/// Pool key of a non-section unit, scoped by the plan that built it.
	record UnitKey(UnitPlan scene, int kind, int item) {
	}
}
