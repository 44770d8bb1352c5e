/*
 * Works out per-cell surface data for the far terrain grid: a height clamped to the cut level, a
 * baked model taken from the cell's palette state, and biome and tint lookups. Cells are indexed
 * row-major as row * width + column, and a height of -1 means the cell has no surface. The
 * constructor makes two passes. The first fills heights and models and marks the cells whose model
 * has an upward face. The second lowers every other cell by one block and gives it the model of a
 * nearby marked cell.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.Layer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class FarSurfaces {
	/** Search radius, in far cells, for a neighbour column that covers the ground. */
	private static final int SURFACE_SEARCH = 2;

	private final SceneBlocks blocks;
	private final BiomeColours colours;
	private final FarTerrain far;

	/**
	 * Per-cell surface Y: -1 for no surface, otherwise min(top, cutAboveY), minus one more when
	 * the cell's model has no upward face.
	 */
	private final int[] heights;
	/**
	 * Null wherever the cell's top is -1, so model and tint lookups are only valid for cells with
	 * a height.
	 */
	private final BakedBlock[] models;
	/** Leaf models re-baked into the solid layer, keyed by identity. */
	private final Map<BakedBlock, BakedBlock> solidLeaves = new IdentityHashMap<>();

	FarSurfaces(final SceneBlocks blocks, final BiomeColours colours, final FarTerrain far, final int cutAboveY) {
		this.blocks = blocks;
		this.colours = colours;
		this.far = far;
		final int cells = far.width() * far.depth();
		heights = new int[cells];
		models = new BakedBlock[cells];
		// Only needed during construction, for the neighbour search in the second pass.
		final boolean[] covers = new boolean[cells];
		for (int i = 0; i < heights.length; i++) {
			final int top = far.top()[i];
			// Example: top 80 with cutAboveY 64 gives 64; the -1 sentinel is kept whatever the cut
			// is.
			heights[i] = top == -1 ? top : Math.min(top, cutAboveY);
			if (top != -1) {
				// Example: width 4, step 8, minX 0, i = 6 gives column 2 and row 1, so x = 16 and
				// z = minZ + 8.
				final int x = far.minX() + (i % far.width()) * far.step();
				final int z = far.minZ() + (i / far.width()) * far.step();
				// The model is resolved at the unclamped top, not at the cut height.
				models[i] = model(i, x, top, z);
				covers[i] = !faceQuads(models[i], Face.UP).isEmpty();
			}
		}
		/*
		 * A column whose model has no top face sinks one block and takes the
		 * model of the nearest neighbour column that has one.
		 */
		for (int i = 0; i < heights.length; i++) {
			if (heights[i] == -1 || covers[i]) {
				continue;
			}
			// The cell is lowered even when no neighbour is found; it then keeps its own model.
			heights[i]--;
			// Covering cells are skipped by this loop, so their models never change here and the
			// result does not depend on scan order.
			final BakedBlock ground = nearestCovering(covers, i);
			if (ground != null) {
				models[i] = ground;
			}
		}
	}

	int height(final int i) {
		return heights[i];
	}

	BakedBlock model(final int i) {
		return models[i];
	}

	String biome(final int i) {
		final List<String> biomes = blocks.world().biomes();
		final int biome = far.biome()[i];
		// Any biome index outside the world's biome list, negative ones included, falls back to
		// plains.
		return biome >= 0 && biome < biomes.size() ? biomes.get(biome) : BiomeColours.PLAINS;
	}

	/** The far model's tint colour at the given block position. */
	int tint(final int i, final int x, final int z) {
		// Requires a non-null model, so i must be a cell whose height is not -1.
		final BakedBlock.Tint tint = models[i].tint();
		return switch (tint.kind()) {
			case NONE -> 0xFFFFFF;
			case FIXED -> tint.rgb() & 0xFFFFFF;
			default -> colours.colour(tint.kind(), biome(i), x, z);
		};
	}

	/**
	 * Quads culled against the face take priority; quads lit toward it are used only when no quad
	 * is culled against it. A quad that is culled against the face is never also counted as lit.
	 */
	static List<BakedQuad> faceQuads(final BakedBlock model, final Face face) {
		final List<BakedQuad> culled = new ArrayList<>();
		final List<BakedQuad> lit = new ArrayList<>();
		for (final BakedQuad quad : model.quads()) {
			if (quad.cullFace() == face) culled.add(quad);
			else if (quad.lightFace() == face) lit.add(quad);
		}
		return culled.isEmpty() ? lit : culled;
	}

	/** The model of the nearest covering column within {@link #SURFACE_SEARCH}, or null. */
	private BakedBlock nearestCovering(final boolean[] covers, final int i) {
		final int column = i % far.width();
		final int row = i / far.width();
		for (int radius = 1; radius <= SURFACE_SEARCH; radius++) {
			for (int dr = -radius; dr <= radius; dr++) {
				for (int dc = -radius; dc <= radius; dc++) {
					final int c = column + dc;
					final int r = row + dr;
					// Keeps only cells on the square ring at Chebyshev distance radius: 8 cells at
					// radius 1 and 16 at radius 2. Within a ring, the first covering cell in
					// row-then-column scan order wins.
					if (Math.max(Math.abs(dc), Math.abs(dr)) != radius) continue;
					if (c >= 0 && r >= 0 && c < far.width() && r < far.depth() && covers[r * far.width() + c]) {
						return models[r * far.width() + c];
					}
				}
			}
		}
		return null;
	}

	private BakedBlock model(final int i, final int x, final int y, final int z) {
		final List<String> palette = blocks.world().palette();
		final int state = far.state()[i];
		if (state < 0 || state >= palette.size()) {
			return BakedBlock.EMPTY;
		}
		final String name = palette.get(state);
		final BakedBlock model = blocks.source().block(name, x, y, z);
		// Keyed by identity, so each distinct source model instance is re-baked only once and
		// later calls share that copy.
		return leaves(name) ? solidLeaves.computeIfAbsent(model, FarSurfaces::solid) : model;
	}

	/** Whether the block state names a leaves block; far leaves are re-baked solid. */
	static boolean leaves(final String state) {
		// Drops the state properties, so "minecraft:oak_leaves[persistent=true]" is checked as
		// "minecraft:oak_leaves".
		final int bracket = state.indexOf('[');
		final String name = bracket < 0 ? state : state.substring(0, bracket);
		return name.endsWith("_leaves");
	}

	static BakedBlock solid(final BakedBlock model) {
		final List<BakedQuad> quads = new ArrayList<>(model.quads().size());
		for (final BakedQuad quad : model.quads()) {
			// Quads that are not solid are rebuilt with every field kept except the layer. The
			// block's opaque faces, occlusion flags and tint carry over unchanged.
			quads.add(quad.layer() == Layer.SOLID ? quad : new BakedQuad(
				quad.xyz(), quad.uv(), quad.texture(), quad.cullFace(), quad.lightFace(),
				quad.tintIndex(), quad.shadeFace(), quad.emission(), Layer.SOLID));
		}
		return new BakedBlock(quads, model.opaqueFaces(), model.occludesAo(),
			model.ambientOcclusion(), model.tint());
	}
}
