/*
 * Builds a texture's mip levels from its base ARGB, each level averaged from the one above. The
 * level count is the shared trailing zero bits of width and frame height, capped at MAX_LEVELS, so
 * a 16-wide texture with 8-high frames gets three. A texture with any zero-alpha pixel counts as a
 * cutout. When it has levels and its id outside the namespace does not start with item/, its holes
 * are filled first. The base coverage is measured once, and each halved level's alpha is rescaled
 * toward it.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.util.Arrays;

/**
 * A texture's mip pyramid: up to {@link #MAX_LEVELS} halvings, limited by
 * the power-of-two factors of the width and frame height. Downsizing
 * averages colour in linear light.
 *
 * <p>Textures with holes keep their base level's cutout coverage at every
 * level; non-item ones first have their holes filled with the colour of
 * the nearest opaque pixel. Each array is a mip chain, base level first.
 */
final class MipChain {
	/** Deepest chain below the base level. */
	static final int MAX_LEVELS = 4;
	/** The alpha above which a cutout sample counts as covered. */
	private static final float CUTOFF = 0.5f;

	final int levels;
	final int[][] argb;
	final int[] width;
	final int[] frameHeight;

	private MipChain(int[][] argb, int[] width, int[] frameHeight) {
		// Every array holds levels + 1 entries, index 0 being the base.
		this.levels = argb.length - 1;
		this.argb = argb;
		this.width = width;
		this.frameHeight = frameHeight;
	}

	static MipChain of(Texture texture) {
		int levels = Math.min(MAX_LEVELS, Integer.numberOfTrailingZeros(texture.width() | texture.frameHeight()));
		int[][] argb = new int[levels + 1][];
		int[] width = new int[levels + 1];
		int[] height = new int[levels + 1];
		int[] frameHeight = new int[levels + 1];
		argb[0] = texture.argb();
		width[0] = texture.width();
		height[0] = texture.height();
		frameHeight[0] = texture.frameHeight();

		boolean cutout = hasHoles(texture.argb());
		// With no colon, indexOf gives -1 and the whole id is tested; the filled copy replaces
		// only argb[0], leaving the texture's own array untouched.
		if (levels > 0 && cutout && !texture.id().substring(texture.id().indexOf(':') + 1).startsWith("item/")) {
			argb[0] = solidify(texture.argb(), width[0], height[0]);
		}
		float coverage = 0f;
		if (cutout && levels > 0) {
			// Measured after filling, which keeps alpha at zero, so filling does not shift the
			// coverage.
			coverage = coverage(argb[0], width[0], height[0], 1f);
		}

		for (int level = 1; level <= levels; level++) {
			width[level] = width[level - 1] >> 1;
			height[level] = height[level - 1] >> 1;
			frameHeight[level] = frameHeight[level - 1] >> 1;
			argb[level] = halve(argb[level - 1], width[level - 1], width[level], height[level]);
			// Averaging alpha changes how much of a level passes the cutoff, so each level is
			// rescaled toward the base coverage.
			if (cutout) {
				scaleAlphaToCoverage(argb[level], width[level], height[level], coverage);
			}
		}

		return new MipChain(argb, width, frameHeight);
	}

	private static boolean hasHoles(int[] argb) {
		for (int pixel : argb) {
			// Only an alpha byte of exactly zero counts as a hole.
			if (pixel >>> 24 == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills a texture's transparent pixels with the colour of the nearest
	 * opaque pixel (a breadth-first flood from the opaque set), keeping
	 * their alpha at zero.
	 */
	private static int[] solidify(int[] argb, int width, int height) {
		// A multi-source breadth-first flood: each pixel is enqueued at most once, so a queue the
		// size of the image suffices, and ties go to the seed reached first.
		int[] nearest = new int[argb.length];
		int[] distance = new int[argb.length];
		Arrays.fill(distance, Integer.MAX_VALUE);
		int[] queue = new int[argb.length];
		int head = 0;
		int tail = 0;
		for (int i = 0; i < argb.length; i++) {
			if (argb[i] >>> 24 != 0) {
				distance[i] = 0;
				nearest[i] = argb[i];
				queue[tail++] = i;
			}
		}
		int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
		while (head < tail) {
			int at = queue[head++];
			int x = at % width;
			int y = at / width;
			for (int[] step : steps) {
				int nx = x + step[0];
				int ny = y + step[1];
				int next = ny * width + nx;
				if (nx >= 0 && ny >= 0 && nx < width && ny < height && distance[next] > distance[at] + 1) {
					distance[next] = distance[at] + 1;
					nearest[next] = nearest[at];
					queue[tail++] = next;
				}
			}
		}
		int[] out = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			// With no opaque pixel at all, nearest stays 0 and every pixel becomes black at zero
			// alpha.
			out[i] = argb[i] >>> 24 == 0 ? nearest[i] & 0xFFFFFF : argb[i];
		}
		return out;
	}

	private static int[] halve(int[] source, int sourceWidth, int width, int height) {
		int[] out = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Top-left of the 2x2 source block behind output pixel (x, y).
				int i = y * 2 * sourceWidth + x * 2;
				out[y * width + x] = meanLinear(source[i], source[i + 1],
						source[i + sourceWidth], source[i + sourceWidth + 1]);
			}
		}
		return out;
	}

	/** Alpha floor added after coverage scaling. */
	private static final float RETENTION = 0.025f;

	private static int meanLinear(int a, int b, int c, int d) {
		// Alpha is averaged directly with integer division, unlike the colour channels.
		int alpha = ((a >>> 24) + (b >>> 24) + (c >>> 24) + (d >>> 24)) / 4;
		return alpha << 24
				| meanChannel(a, b, c, d, 16) << 16
				| meanChannel(a, b, c, d, 8) << 8
				| meanChannel(a, b, c, d, 0);
	}

	private static int meanChannel(int a, int b, int c, int d, int shift) {
		// Each channel byte is taken to linear light, the four are averaged there, and Srgb.toByte
		// produces the result byte.
		float sum = Srgb.toLinear(a >> shift & 0xFF) + Srgb.toLinear(b >> shift & 0xFF)
				+ Srgb.toLinear(c >> shift & 0xFF) + Srgb.toLinear(d >> shift & 0xFF);
		return Srgb.toByte(sum / 4f);
	}

	/**
	 * The fraction of the texture passing the alpha cutoff at the given
	 * alpha scale, sampled bilinearly four-by-four per cell between texel
	 * centres. Textures under 2x2 test their first pixel only.
	 */
	private static float coverage(int[] argb, int width, int height, float scale) {
		if (width < 2 || height < 2) {
			// Too small for a cell between texel centres, so one pixel decides all or nothing.
			return alphaOf(argb[0], scale) > CUTOFF ? 1f : 0f;
		}
		float sum = 0f;
		for (int y = 0; y < height - 1; y++) {
			for (int x = 0; x < width - 1; x++) {
				float a00 = alphaOf(argb[y * width + x], scale);
				float a10 = alphaOf(argb[y * width + x + 1], scale);
				float a01 = alphaOf(argb[(y + 1) * width + x], scale);
				float a11 = alphaOf(argb[(y + 1) * width + x + 1], scale);
				int hits = 0;
				for (int sy = 0; sy < 4; sy++) {
					// Sample offsets 0.125, 0.375, 0.625 and 0.875 of each cell, interpolated from
					// its four corner texels.
					float fy = (sy + 0.5f) / 4f;
					for (int sx = 0; sx < 4; sx++) {
						float fx = (sx + 0.5f) / 4f;
						float alpha = a00 * (1f - fx) * (1f - fy) + a10 * fx * (1f - fy)
								+ a01 * (1f - fx) * fy + a11 * fx * fy;
						hits += alpha > CUTOFF ? 1 : 0;
					}
				}
				sum += hits / 16f;
			}
		}
		// Mean over cells, for example 9 cells for a 4x4 level.
		return sum / ((width - 1) * (height - 1));
	}

	private static float alphaOf(int pixel, float scale) {
		return Math.clamp((pixel >>> 24) / 255f * scale, 0f, 1f);
	}

	/**
	 * Scales alpha so the level's cutout coverage comes close to the
	 * desired fraction, bisecting the scale within [0, 4] for five steps,
	 * then adds a small alpha floor.
	 */
	private static void scaleAlphaToCoverage(int[] argb, int width, int height, float desired) {
		float low = 0f;
		float high = 4f;
		float scale = 1f;
		float best = 1f;
		float bestError = Float.MAX_VALUE;
		// Bisection from scale 1: coverage below target moves to 2.5, above moves to 0.5; the
		// closest scale seen is kept even if a later step is worse, and an exact match ends early.
		for (int i = 0; i < 5; i++) {
			float current = coverage(argb, width, height, scale);
			float error = Math.abs(current - desired);
			if (error < bestError) {
				bestError = error;
				best = scale;
			}
			if (current < desired) {
				low = scale;
			} else if (current > desired) {
				high = scale;
			} else {
				break;
			}
			scale = (low + high) / 2f;
		}
		for (int i = 0; i < argb.length; i++) {
			// The floor comes after scaling and truncates, so zero alpha becomes (int)(0.025*255)
			// = 6.
			float alpha = Math.clamp((argb[i] >>> 24) / 255f * best + RETENTION, 0f, 1f);
			argb[i] = (int) (alpha * 255f) << 24 | argb[i] & 0xFFFFFF;
		}
	}
}
