/*
 * Splits one mesh build into numbered candidates that workers can take independently: filled
 * sections at or below the cut, then either far-ring row bands and seam column groups or
 * edge-skirt chunks, then block entities and entities. The constructor counts each kind and stores
 * running totals in starts, so kind and item turn a flat candidate number back into a kind and an
 * index within it. Sections go through load, then contentKey or meshSection on the same Worker,
 * since both read the section load filled. All other kinds go straight to mesh.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Arrays;
import java.util.List;

/**
 * The whole build as one indexed list of independent pieces — sections, far rows, seam
 * columns, the skirt, block entities, entities.
 *
 * <p>Candidates are numbered kind by kind; {@link #kind} and {@link #item} map a candidate
 * back to its kind and its index within that kind.
 */
final class UnitPlan {

	/**
	 * Kind numbers double as indices into counts and starts, so their order is the order in which
	 * candidates are numbered; KINDS must stay one past the last kind.
	 */
	static final int SECTIONS = 0;
	static final int FAR_ROWS = 1;
	static final int SEAM = 2;
	static final int SKIRT = 3;
	static final int BLOCK_ENTITIES = 4;
	static final int ENTITIES = 5;
	static final int KINDS = 6;

	private final SceneBlocks blocks;
	private final BiomeTints tints;
	private final LightProbe probe;
	private final FilledWorld filled;
	private final MeshPasses passes;
	private final MeshOptions options;
	/**
	 * Name hashes of the world's palette and biomes, computed once here and handed to
	 * SectionKey.of for every section's content key.
	 */
	private final long[] stateHashes;
	private final long[] biomeHashes;

	private final long[] sections;
	private final FarRing far;
	private final int rowsPerBand;
	private final int seamColumns;
	private final EdgeSkirt skirt;

	/**
	 * Running totals of the per-kind counts: kind k owns candidates starts[k] to starts[k+1]-1,
	 * and starts[KINDS] is the total. Counts 10, 3, 2, 0, 5, 0 give starts 0, 10, 13, 15, 15, 20,
	 * 20.
	 */
	private final int[] starts = new int[KINDS + 1];

	UnitPlan(SceneBlocks blocks, BiomeTints tints, LightProbe probe, FilledWorld filled,
			BiomeColours colours, Texture water,
			MeshPasses passes, MeshOptions options, Granularity granularity) {
		this.blocks = blocks;
		this.tints = tints;
		this.probe = probe;
		this.filled = filled;
		this.passes = passes;
		this.options = options;

		var world = blocks.world();
		stateHashes = SectionKey.nameHashes(world.palette());
		biomeHashes = SectionKey.nameHashes(world.biomes());

		sections = sections(filled, options.cutAboveY());
		var counts = new int[KINDS];
		counts[SECTIONS] = sections.length;
		// With a far ring, only far rows and seam columns get candidates and the skirt count stays
		// zero; without one, only the skirt does. Both branches assign every final field.
		if (world.far() != null) {
			far = new FarRing(blocks, colours, water, options.cutAboveY());
			// As many whole far rows as fit in farCellsPerBand cells, at least one: 4096 cells
			// over a width of 300 give 13 rows per band, and a width above 4096 still gives 1. The
			// inner max keeps a zero width from dividing by zero.
			rowsPerBand = Math.max(1, granularity.farCellsPerBand() / Math.max(1, far.width()));
			seamColumns = Math.max(1, granularity.seamColumns());
			// Rounding up gives the last partial band its own candidate: 100 rows at 13 per band
			// make 8 bands, the last covering rows 91 to 99.
			counts[FAR_ROWS] = ceil(far.rows(), rowsPerBand);
			counts[SEAM] = ceil(far.seamColumns(), seamColumns);
			skirt = null;
		} else {
			far = null;
			rowsPerBand = 1;
			seamColumns = 1;
			skirt = new EdgeSkirt(blocks, tints, options.cutAboveY(), granularity.skirtColumns());
			counts[SKIRT] = skirt.chunks();
		}
		// A disabled option counts zero, so that kind takes no candidate numbers.
		counts[BLOCK_ENTITIES] = options.blockEntities() ? world.blockEntities().size() : 0;
		counts[ENTITIES] = options.entities() ? world.entities().size() : 0;
		for (var i = 0; i < KINDS; i++) {
			starts[i + 1] = starts[i] + counts[i];
		}
	}

	/** Keys of the filled sections whose bottom does not lie above the cut. */
	private static long[] sections(FilledWorld filled, int cutAboveY) {
		// One-element arrays let the lambda grow the buffer and bump the count, because captured
		// locals must be effectively final. The buffer doubles when full and is trimmed to n at
		// the end.
		var holder = new long[][]{ new long[64] };
		var n = new int[]{ 0 };
		filled.forEachSection(key -> {
			// sectionY times 16 is the section's bottom block Y. A section that straddles the cut
			// is kept here, and load drops its blocks above the cut.
			if (RenderWorld.sectionY(key) * 16L > cutAboveY) {
				return;
			}
			if (n[0] == holder[0].length) {
				holder[0] = Arrays.copyOf(holder[0], holder[0].length * 2);
			}
			holder[0][n[0]++] = key;
		});
		return Arrays.copyOf(holder[0], n[0]);
	}

	private static int ceil(int total, int per) {
		// Long arithmetic keeps total + per - 1 from overflowing int: ceil(10, 4) = 13 / 4 = 3.
		// The constructor always passes a per of at least 1.
		return (int) (((long) total + per - 1) / per);
	}

	int candidates() {
		return starts[KINDS];
	}

	/**
	 * Order in which workers take the candidates.
	 *
	 * <p>Sections go column by column (Z, then X, then Y from the bottom) when their offsets fit
	 * the packed sort key; otherwise, and for all other pieces, candidates keep their index order.
	 */
	int[] workOrder() {
		var out = new int[candidates()];
		var sectionWork = new long[sections.length];
		// The minimums shift X and Z to non-negative offsets. With no sections they stay at
		// MAX_VALUE, but the packing loop then never runs.
		var minX = Integer.MAX_VALUE;
		var minZ = Integer.MAX_VALUE;
		for (var key : sections) {
			minX = Math.min(minX, RenderWorld.sectionX(key));
			minZ = Math.min(minZ, RenderWorld.sectionZ(key));
		}
		// The low 20 bits carry the section index, so packing needs fewer than 2^20 sections.
		var packed = sections.length < 1 << 20;
		for (var i = 0; i < sections.length && packed; i++) {
			var key = sections[i];
			var z = (long) RenderWorld.sectionZ(key) - minZ;
			var x = (long) RenderWorld.sectionX(key) - minX;
			// Adding 2048 maps section Y from -2048 to 2047 onto 0 to 4095, which is 12 unsigned
			// bits.
			var y = RenderWorld.sectionY(key) + 2048L;
			// Layout: Z offset in bits 48 to 62 (15 bits keep the sign bit clear, so numeric order
			// matches Z order), X in bits 32 to 47, Y in bits 20 to 31 and the index in bits 0 to
			// 19. When any section does not fit, the loop stops and the partly filled array is
			// ignored.
			packed = z < 1 << 15 && x < 1 << 16 && y >= 0 && y < 1 << 12;
			sectionWork[i] = z << 48 | x << 32 | y << 20 | i;
		}
		if (packed) {
			// Sorting orders by Z, then X, then Y, and the index in the low bits breaks ties.
			Arrays.sort(sectionWork);
		}
		for (var i = 0; i < sections.length; i++) {
			// The mask takes back the section index from the low 20 bits.
			out[i] = packed ? (int) (sectionWork[i] & 0xFFFFF) : i;
		}
		// Candidates that are not sections follow all sections in plain index order.
		for (var i = sections.length; i < out.length; i++) {
			out[i] = i;
		}
		return out;
	}

	/**
	 * Expects a candidate below candidates(). The scan stops at the first kind whose end lies past
	 * the candidate, which skips empty kinds whose start equals their end.
	 */
	int kind(int candidate) {
		var kind = 0;
		while (candidate >= starts[kind + 1]) {
			kind++;
		}
		return kind;
	}

	/**
	 * With starts 0, 10, 13, 15, 15, 20, 20, candidate 14 falls in SEAM (13 ≤ 14 < 15) and is item
	 * 14 - 13 = 1.
	 */
	int item(int candidate) {
		return candidate - starts[kind(candidate)];
	}

	int count(int kind) {
		return starts[kind + 1] - starts[kind];
	}

	long sectionKey(int item) {
		return sections[item];
	}

	/**
	 * Each call builds a new Worker with its own SectionMesher, so two workers never share scratch
	 * state.
	 */
	Worker worker() {
		return new Worker(new SectionMesher(blocks, tints, probe, passes.fluids(), options.smoothLight()));
	}

	/**
	 * Fills the worker's section with the blocks of the given section at or below the cut.
	 *
	 * @return {@code false} when nothing was added
	 */
	boolean load(long key, Worker worker) {
		// reset reuses the worker's Section, so the previous section's contents are replaced.
		var section = worker.section;
		var sx = RenderWorld.sectionX(key);
		var sy = RenderWorld.sectionY(key);
		var sz = RenderWorld.sectionZ(key);
		section.reset(sx, sy, sz);
		var cut = options.cutAboveY();
		filled.forEachBlockIn(sx, sy, sz, (x, y, z, state) -> {
			// Same cut as in sections(): blocks above cutAboveY are left out.
			if (y <= cut) {
				section.add(x, y, z, state);
			}
		});
		return section.size() > 0;
	}

	SectionKey contentKey(Worker worker) {
		return SectionKey.of(blocks.world(), worker.section, stateHashes, biomeHashes, options.smoothLight());
	}

	void meshSection(Worker worker, Mesh out) {
		worker.mesher.mesh(worker.section, out);
	}

	/** Meshes a piece that is not a section. */
	void mesh(int kind, int item, Mesh out) {
		switch (kind) {
			// Item i covers rows i·rowsPerBand up to the next band's start, capped at far.rows():
			// item 7 at 13 per band with 100 rows covers 91 to 100, exclusive. Reached only with a
			// far ring, since the FAR_ROWS count is zero otherwise.
			case FAR_ROWS -> far.rows(item * rowsPerBand, Math.min(far.rows(), (item + 1) * rowsPerBand), out);
			case SEAM -> far.seam(item * seamColumns, Math.min(far.seamColumns(), (item + 1) * seamColumns), out);
			case SKIRT -> skirt.chunk(item, out);
			case BLOCK_ENTITIES -> blockEntity(blocks.world().blockEntities().get(item), out);
			case ENTITIES -> entity(blocks.world().entities().get(item), out);
			// SECTIONS ends up here, because sections are meshed through load and meshSection.
			default -> throw new IllegalArgumentException("not a piece without a section: " + kind);
		}
	}

	private void blockEntity(BlockEntityData blockEntity, Mesh out) {
		var world = blocks.world();
		var state = world.stateAt(blockEntity.x(), blockEntity.y(), blockEntity.z());
		// A state of -1 from stateAt means no state at that position, so the block entity adds
		// nothing to out.
		if (state == -1) {
			return;
		}
		passes.blockEntities().blockEntity(world, probe, blockEntity, blocks.stateString(state), out);
	}

	private void entity(EntityData entity, Mesh out) {
		// Passes are tried in order. The first one that returns true has drawn the entity, and
		// later passes are skipped. If none accepts it, nothing is drawn.
		for (var pass : passes.entities()) {
			if (pass.entity(blocks.world(), probe, entity, options.view(), out)) {
				return;
			}
		}
	}

	/** How many far cells, seam columns and skirt columns one piece covers. */
	record Granularity(int farCellsPerBand, int seamColumns, int skirtColumns) {

		static final Granularity DEFAULT = new Granularity(4096, 256, 256);
	}

	/** Per-worker scratch: a section and its mesher. */
	static final class Worker {

		/**
		 * Placed at section 0, 0, 0 only until load resets it.
		 */
		final Section section = new Section(0, 0, 0);
		final SectionMesher mesher;

		Worker(SectionMesher mesher) {
			this.mesher = mesher;
		}
	}
}
