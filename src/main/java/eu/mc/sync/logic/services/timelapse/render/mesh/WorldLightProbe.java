/*
 * Answers light and tint queries at any point of one scene for the mesh code. tint floors the
 * point to a block and asks BiomeTints. sky and block share one sampler that blends the light of
 * nearby open blocks from SceneBlocks.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;

/**
 * Concrete {@link LightProbe} bound to one {@link SceneBlocks}.
 */
final class WorldLightProbe implements LightProbe {

	private final SceneBlocks blocks;
	private final BiomeTints tints;

	WorldLightProbe(SceneBlocks blocks, BiomeTints tints) {
		this.blocks = blocks;
		this.tints = tints;
	}

	@Override
	public float sky(double x, double y, double z) {
		return sample(x, y, z, true);
	}

	@Override
	public float block(double x, double y, double z) {
		return sample(x, y, z, false);
	}

	@Override
	public int tint(BakedBlock.Tint tint, double x, double y, double z) {
		return tints.tint(tint, floor(x), floor(y), floor(z));
	}

	/**
	 * Light at a point, trilinear over the eight surrounding block centres. Solid blocks
	 * are left out; when all eight are solid, the block containing the point is used.
	 */
	private float sample(double x, double y, double z, boolean sky) {
		// Shifting by half a block works on a grid of block centres: for x = 10.2, gx = 9.7, x0 =
		// 9 and fx = 0.7, so block 9 weighs 0.3 and block 10 weighs 0.7.
		var gx = x - 0.5;
		var gy = y - 0.5;
		var gz = z - 0.5;
		var x0 = floor(gx);
		var y0 = floor(gy);
		var z0 = floor(gz);
		var fx = gx - x0;
		var fy = gy - y0;
		var fz = gz - z0;

		var sum = 0.0;
		var weights = 0.0;
		// Bit 0 of corner picks x0 or x0 + 1, bit 1 picks the Y neighbour and bit 2 picks the Z
		// neighbour.
		for (var corner = 0; corner < 8; corner++) {
			var cx = x0 + (corner & 1);
			var cy = y0 + (corner >> 1 & 1);
			var cz = z0 + (corner >> 2 & 1);
			if (blocks.solidRender(blocks.state(cx, cy, cz))) {
				continue;
			}
			var weight = ((corner & 1) == 0 ? 1 - fx : fx)
					* ((corner >> 1 & 1) == 0 ? 1 - fy : fy)
					* ((corner >> 2 & 1) == 0 ? 1 - fz : fz);
			sum += weight * level(cx, cy, cz, sky);
			weights += weight;
		}
		// Dividing by the kept weight spreads the skipped corners' share over the open ones, so
		// solid neighbours do not darken the result. A weight of zero or less also covers open
		// corners that each weigh zero.
		return weights <= 0 ? level(floor(x), floor(y), floor(z), sky) : (float) (sum / weights);
	}

	private int level(int x, int y, int z, boolean sky) {
		var coords = blocks.lightCoords(x, y, z);
		return sky ? LightCoords.sky(coords) : LightCoords.block(coords);
	}

	private static int floor(double value) {
		return (int) Math.floor(value);
	}
}
