/*
 * Draws the vertical geometry that closes the far terrain. The constructor takes the skirt floor
 * from the FarSurfaces heights and bakes one stone model. sides() is called per far column and
 * draws a wall only where that column stands above a neighbour, clipped by FarClip so that no wall
 * lands inside the near box. seamColumns() and seam() number every block along the near box's four
 * edges as one flat range, so callers can split the work into chunks. Each seam column fills the
 * height gap between the near box's top block and the far cell just outside it. All walls go
 * through wall().
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.BakedQuad;
import eu.mc.sync.logic.services.timelapse.render.api.Face;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.Mesh;

import java.util.List;

/**
 * Side walls of the far terrain columns, seam walls between the far terrain
 * and the near box, and a stone skirt below the far grid's edge columns.
 */
final class FarWalls {
	/** Wall depth, in far steps, toward a neighbour column without a surface. */
	private static final int UNKNOWN_DEPTH = 1;

	private static final String STONE = "minecraft:stone";
	/**
	 * The order also fixes the seam index layout: the north edge comes first, then south, west and
	 * east.
	 */
	private static final Face[] SIDES = {Face.NORTH, Face.SOUTH, Face.WEST, Face.EAST};

	private final SceneBlocks blocks;
	private final FarTerrain far;
	private final Box near;
	private final FarSurfaces surfaces;
	private final int cutAboveY;

	/** Bottom of the stone skirt: the lowest far wall bottom, at most the near box floor. */
	private final int floor;

	/**
	 * Baked once at the origin, so every skirt uses that same stone model whatever its position.
	 */
	private final BakedBlock stone;

	FarWalls(final SceneBlocks blocks, final FarTerrain far, final Box near, final FarSurfaces surfaces, final int cutAboveY) {
		this.blocks = blocks;
		this.far = far;
		this.near = near;
		this.surfaces = surfaces;
		this.cutAboveY = cutAboveY;
		floor = floor(far, near, surfaces);
		stone = blocks.source().block(STONE, 0, 0, 0);
	}

	/**
	 * Each surfaced column contributes the bottom of a one-step wall under it: top 70 with step 4
	 * gives 67. Starting from near.minY keeps the floor at or below the near box floor.
	 */
	private static int floor(final FarTerrain far, final Box near, final FarSurfaces surfaces) {
		int lowest = near.minY();
		for (int i = 0; i < far.width() * far.depth(); i++) {
			final int top = surfaces.height(i);
			if (top != -1) {
				lowest = Math.min(lowest, top + 1 - far.step());
			}
		}
		return lowest;
	}

	/** Walls on the four sides of a far column. */
	void sides(final int column, final int row, final int top, final BakedBlock model, final int tint, final Mesh out) {
		for (final Face side : SIDES) {
			side(column, row, top, side, model, tint, out);
		}
	}

	/** Number of seam columns along the near box's edges. */
	int seamColumns() {
		int columns = 0;
		for (final Face side : SIDES) {
			columns += edgeLength(side);
		}
		return columns;
	}

	/** Seam walls for the seam columns in [from, to). */
	void seam(final int from, final int to, final Mesh out) {
		int start = 0;
		for (final Face side : SIDES) {
			final int length = edgeLength(side);
			// North and south edges run along X, because their face offset is in Z.
			final boolean alongX = side.dz != 0;
			final int first = alongX ? near.minX() : near.minZ();
			// Intersects [from, to) with this side's slice [start, start + length). Example: a box
			// 10 wide in X and 6 in Z numbers north 0-9, south 10-19, west 20-25 and east 26-31;
			// seam(15, 22) covers south positions 5-9 and west positions 0-1.
			for (int i = Math.max(from, start); i < Math.min(to, start + length); i++) {
				final int along = first + i - start;
				// The fixed coordinate is the box's boundary block: maxX for east and minX for
				// west. The same holds for Z on south and north.
				final int x = alongX ? along : side.dx > 0 ? near.maxX() : near.minX();
				final int z = alongX ? side.dz > 0 ? near.maxZ() : near.minZ() : along;
				seamColumn(x, z, side, along, out);
			}
			start += length;
		}
	}

	private int edgeLength(final Face side) {
		// Bounds are inclusive, hence the +1: a box from minX 0 to maxX 9 has a north edge 10
		// blocks long.
		return side.dz != 0 ? near.maxX() - near.minX() + 1 : near.maxZ() - near.minZ() + 1;
	}

	private void side(final int column, final int row, final int top, final Face side, final BakedBlock model, final int tint, final Mesh out) {
		final int nc = column + side.dx;
		final int nr = row + side.dz;
		final int step = far.step();
		/*
		 * Columns on the grid's edge wall down one step with their model and
		 * get a stone skirt from there down to the floor.
		 */
		final boolean edge = nc < 0 || nr < 0 || nc >= far.width() || nr >= far.depth();
		final int bottom;
		if (edge) {
			// Edge columns wall down one step but never below the floor.
			bottom = Math.max(floor, top + 1 - step);
		} else {
			final int nx = far.minX() + nc * step;
			final int nz = far.minZ() + nr * step;
			// An empty result means the neighbour's whole footprint is covered by the near box.
			if (FarClip.outside(nx, nz, nx + step, nz + step, near).isEmpty()) {
				return; // neighbour lies fully inside the near box
			}
			final int neighbour = surfaces.height(nr * far.width() + nc);
			// A neighbour at the same height or higher hides this side completely.
			if (neighbour != -1 && neighbour >= top) {
				return;
			}
			// Unknown neighbour: the wall drops one step. Known lower neighbour: the wall ends
			// just above its top. Example: top 70, neighbour 65 gives bottom 66, and the wall
			// spans 66 up to 71.
			bottom = neighbour == -1 ? top + 1 - UNKNOWN_DEPTH * step : neighbour + 1;
		}
		final int x0 = far.minX() + column * step;
		final int z0 = far.minZ() + row * step;
		// Plane is the column's boundary on that side (x0 + step for east, x0 for west); from is
		// the start of the column along the other axis.
		final float plane = side.dx != 0 ? (float) (side.dx > 0 ? x0 + step : x0)
			: side.dz > 0 ? z0 + step : z0;
		final float from = side.dx != 0 ? (float) z0 : x0;
		// Only the stretches of this edge outside the near box get walls.
		for (final float[] span : FarClip.edgeOutside(side, plane, from, from + step, near)) {
			wall(model, side, plane, span[0], span[1], bottom, top + 1, step, true, tint, out);
			if (edge) {
				// The skirt is plain, untinted stone with no side band, running from the floor up
				// to the wall bottom.
				wall(stone, side, plane, span[0], span[1], floor, bottom, step, false, 0xFFFFFF, out);
			}
		}
	}

	private void seamColumn(final int x, final int z, final Face side, final int along, final Mesh out) {
		// Looks one block across the edge, into the far cell outside the box; floorDiv keeps the
		// cell right for coordinates below minX or minZ.
		final int column = Math.floorDiv(x + side.dx - far.minX(), far.step());
		final int row = Math.floorDiv(z + side.dz - far.minZ(), far.step());
		if (column < 0 || row < 0 || column >= far.width() || row >= far.depth()) {
			return;
		}
		final int i = row * far.width() + column;
		final int farTop = surfaces.height(i);
		final int nearTop = nearTop(x, z);
		// Nothing is drawn when either side lacks a surface or both tops match.
		if (farTop == -1 || nearTop == -1 || farTop == nearTop) {
			return;
		}
		final BakedBlock model = surfaces.model(i);
		final int tint = surfaces.tint(i, x, z);
		final float plane = side.dx != 0 ? (float) (side.dx > 0 ? x + 1 : x) : side.dz > 0 ? z + 1 : z;
		if (farTop < nearTop) {
			// The far side is lower: the wall faces outward and spans from just above farTop up to
			// nearTop, with no side band.
			wall(model, side, plane, along, along + 1, farTop + 1, nearTop, far.step(), false, tint, out);
		} else {
			// The far side is higher: the wall faces back toward the near box and spans from just
			// above nearTop to the top of the far block, capped by the far model's side band.
			wall(model, side.opposite(), plane, along, along + 1, nearTop + 1, farTop + 1, far.step(), true, tint, out);
		}
	}

	/** Height of the topmost block in the near box that covers the ground from above, or -1. */
	private int nearTop(final int x, final int z) {
		// Scans down from the lower of the box top and the cut level, so blocks above the cut are
		// ignored.
		for (int y = Math.min(near.maxY(), cutAboveY); y >= near.minY(); y--) {
			final int state = blocks.state(x, y, z);
			if (state == -1) {
				continue;
			}
			// The shift picks the UP bit of the opaque-faces mask.
			if (blocks.fullBlock(state) || (blocks.opaqueFaces(state) & 1 << Face.UP.ordinal()) != 0) {
				return y;
			}
		}
		return -1;
	}

	private static void wall(
		final BakedBlock model, final Face facing, final float plane, final float a0, final float a1,
		final float bottom, final float top, final int step, final boolean withSide, final int tint, final Mesh out
	) {
		// Example: top 71, bottom 66, step 4, withSide true. The side quads form the band 71 to
		// 70, then one down-face strip covers 70 to 66.
		float y = top;
		// The side band is drawn only when the wall is at least one block tall.
		if (withSide && y - bottom >= 1) {
			for (final BakedQuad quad : FarSurfaces.faceQuads(model, facing)) {
				FaceTexture.draw(quad, facing, facing, plane, a0, a1, y, y - 1, tint, out);
			}
			y -= 1;
		}
		final List<BakedQuad> below = FarSurfaces.faceQuads(model, Face.DOWN);
		while (y > bottom) {
			// Strips are at most one step tall, and the last one is clipped to the bottom.
			final float to = Math.max(bottom, y - step);
			for (final BakedQuad quad : below) {
				FaceTexture.draw(quad, Face.DOWN, facing, plane, a0, a1, y, to, tint, out);
			}
			y = to;
		}
	}
}
