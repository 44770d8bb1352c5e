/*
 * Keeps one depth per tile of the current bins, the minimum over that tile's pixels, and reports a
 * box hidden when its nearest depth is below that value in every tile it overlaps, so smaller
 * values count as farther. reset must run for each frame's bins before update and hides.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import java.util.Arrays;

/**
 * A one-level hierarchical depth buffer: each tile's farthest depth, used
 * for conservative occlusion tests.
 */
final class HiZ {
	private static final int TILE = Bins.TILE;
	private float[] farthest = new float[0];
	private int tileX0, tileY0, tilesX, tilesY;

	void reset(Bins bins) {
		tileX0 = bins.tileX0;
		tileY0 = bins.tileY0;
		tilesX = bins.tilesX;
		tilesY = bins.tilesY;
		int tiles = tilesX * tilesY;
		// The array only grows, and a smaller grid reuses its first entries.
		if (farthest.length < tiles) {
			farthest = new float[tiles];
		}
		// A tile still at -1 hides only boxes whose nearest depth is below -1.
		Arrays.fill(farthest, 0, tiles, -1f);
	}

	/** Records one tile's farthest depth. */
	void update(int tile, TileRaster raster, float[] depth) {
		float min = Float.POSITIVE_INFINITY;
		for (int y = raster.y0; y < raster.y1; y++) {
			int at = raster.index(raster.x0, y);
			int end = at + (raster.x1 - raster.x0);
			for (; at < end; at++) {
				min = Math.min(min, depth[at]);
			}
		}
		farthest[tile] = min;
	}

	/** Whether a pixel box with the given nearest depth lies behind every tile it overlaps. */
	boolean hides(float nearest, int x0, int y0, int x1, int y1) {
		// Box pixel bounds become tile coordinates clamped to the binned grid and made
		// grid-relative, so pixel x 130 lies in tile 2.
		int tx0 = Math.max(x0 / TILE, tileX0) - tileX0;
		int ty0 = Math.max(y0 / TILE, tileY0) - tileY0;
		int tx1 = Math.min(x1 / TILE, tileX0 + tilesX - 1) - tileX0;
		int ty1 = Math.min(y1 / TILE, tileY0 + tilesY - 1) - tileY0;
		for (int ty = ty0; ty <= ty1; ty++) {
			for (int tx = tx0; tx <= tx1; tx++) {
				// The negated test also treats a NaN on either side as visible.
				if (!(nearest < farthest[ty * tilesX + tx])) {
					return false;
				}
			}
		}
		return true;
	}

	long bytes() {
		return 4L * farthest.length;
	}
}
