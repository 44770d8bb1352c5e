/*
 * Composites one tile of a supersampled frame in three passes over the frame's shared
 * RegionBuffers. resolve fills samples no opaque surface wrote with the traced background and
 * mixes fogged samples toward it. blend then composites translucent quads through the
 * TileRaster.Blender callback, and downsample averages each n-by-n block of samples into the ARGB
 * output. Every pass calls raster.begin for its tile first. resolve and blend also refill sky
 * through backgrounds, because sky only ever holds the current tile's background. After resolve,
 * the fog buffer holds each sample's coverage, which blend and downsample read as such.
 */
package eu.mc.sync.logic.services.timelapse.render.raster;

/**
 * One tile of a frame: its background pass and its translucent blend.
 * Background colours are traced once per output pixel and reused across
 * that pixel's supersamples. Buffers are the {@linkplain RegionBuffers
 * frame's}.
 */
final class FrameTile implements TileRaster.Blender {
	private final TileRaster raster;
	private final SurfaceShader shader;
	private final Background background;
	private final Projection projection;
	private final int supersample;
	private final int outWidth;
	private final int outHeight;
	private final int[] out;
	private final RegionBuffers region;
	private final float[] sky;
	private final float[] ray = new float[3];
	private final float[] colour = new float[4];

	FrameTile(TileRaster raster, SurfaceShader shader, Background background,
			int supersample, int outWidth, int outHeight, int[] out, RegionBuffers region) {
		// The tile works through the raster returned by target, bound to this region and shader,
		// while the projection comes from the raster passed in.
		this.raster = raster.target(region, shader);
		this.shader = shader;
		this.background = background;
		this.projection = raster.projection;
		this.supersample = supersample;
		this.outWidth = outWidth;
		this.outHeight = outHeight;
		this.out = out;
		this.region = region;
		// sky holds one RGBA entry per output pixel of a tile at most 64 samples wide, so
		// supersample 2 gives 32 by 32 entries and 4096 floats.
		int block = Bins.TILE / supersample;
		this.sky = new float[block * block * 4];
	}

	/** Fills uncovered pixels with the background and mixes fogged pixels toward it. */
	void resolve(Bins bins, int tile) {
		raster.begin(bins, tile);
		backgrounds();
		int block = Bins.TILE / supersample;
		float[] red = region.red;
		float[] green = region.green;
		float[] blue = region.blue;
		float[] fog = region.fog;
		int[] units = region.units;
		for (int y = 0; y < raster.y1 - raster.y0; y++) {
			int row = raster.index(raster.x0, raster.y0 + y);
			for (int x = 0; x < raster.x1 - raster.x0; x++) {
				int at = row + x;
				// Index of the sky entry for the output pixel holding this sample: with
				// supersample 2, tile sample (5,3) maps to (1*32+2)*4 = 136.
				int bg = ((y / supersample) * block + x / supersample) * 4;
				// A unit of -1 means no opaque surface was written here, so the sample takes the
				// premultiplied background whole, alpha included.
				if (units[at] == RegionBuffers.NONE) {
					red[at] = sky[bg];
					green[at] = sky[bg + 1];
					blue[at] = sky[bg + 2];
					fog[at] = sky[bg + 3];
				} else {
					// The fog amount f mixes the surface toward the sky, and coverage becomes
					// (1-f) plus sky alpha times f, so f = 0.25 over a transparent sky leaves
					// coverage 0.75.
					float f = fog[at];
					float t = 1f - f;
					red[at] = red[at] * t + sky[bg] * f;
					green[at] = green[at] * t + sky[bg + 1] * f;
					blue[at] = blue[at] * t + sky[bg + 2] * f;
					fog[at] = t + sky[bg + 3] * f;
				}
			}
		}
	}

	void blend(Prepared quads, Bins bins, int tile) {
		// A tile with no binned entries returns before its background is traced.
		if (bins.start[tile] == bins.start[tile + 1]) {
			return;
		}
		raster.begin(bins, tile);
		backgrounds();
		shader.use(quads);
		// drawTranslucent calls back blend(int, ...) below for each sample it covers.
		raster.drawTranslucent(quads, bins, tile, this);
	}

	/** Traces the premultiplied background colour at each output pixel centre of the tile into {@link #sky}. */
	private void backgrounds() {
		int block = Bins.TILE / supersample;
		int bx = raster.x0 / supersample;
		int by = raster.y0 / supersample;
		int ex = raster.x1 / supersample;
		int ey = raster.y1 / supersample;
		for (int y = by; y < ey; y++) {
			for (int x = bx; x < ex; x++) {
				double cx = (x + 0.5) / outWidth * 2.0 - 1.0;
				double cy = 1.0 - (y + 0.5) / outHeight * 2.0;
				projection.ray(cx, cy, ray);
				background.colour(ray[0], ray[1], ray[2], colour);
				int at = ((y - by) * block + x - bx) * 4;
				float a = colour[3];
				sky[at] = colour[0] * a;
				sky[at + 1] = colour[1] * a;
				sky[at + 2] = colour[2] * a;
				sky[at + 3] = a;
			}
		}
	}

	@Override
	public void blend(int at, int x, int y, int quad, int triangle, boolean back, float b1, float b2, float lod) {
		shader.shade(quad, triangle, back, b1, b2, lod);
		float a = shader.alpha;
		// A sample at zero or negative alpha leaves the buffers untouched.
		if (a <= 0f) {
			return;
		}

		int block = Bins.TILE / supersample;
		int bg = (((y - raster.y0) / supersample) * block + (x - raster.x0) / supersample) * 4;
		float f = shader.fog;
		float cr = shader.r, cg = shader.g, cb = shader.b;
		// Fog pulls the unpremultiplied colour toward the sky colour, whose alpha is divided out
		// (zero when the sky is transparent), and alpha keeps its value against an opaque sky but
		// drops by f against a transparent one.
		if (f > 0f) {
			float sa = sky[bg + 3];
			float inv = sa > 0f ? 1f / sa : 0f;
			cr += (sky[bg] * inv - cr) * f;
			cg += (sky[bg + 1] * inv - cg) * f;
			cb += (sky[bg + 2] * inv - cb) * f;
			a *= 1f - f * (1f - sa);
		}

		float[] red = region.red;
		float[] green = region.green;
		float[] blue = region.blue;
		float[] cover = region.fog;
		float under = cover[at];
		// Source-over coverage: a = 0.5 over under = 1 gives outCover 1 with keep and own both
		// 0.5; a is positive here, so outCover is never zero.
		float outCover = a + under * (1f - a);
		float keep = under * (1f - a) / outCover, own = a / outCover;
		// Stored colour is premultiplied, so it is divided by its coverage before the sRGB mix and
		// multiplied by the new coverage afterwards.
		float inv = under > 0f ? 1f / under : 0f;
		// Translucency is blended in sRGB and the composite converted back to linear.
		red[at] = Srgb.toLinear(Srgb.toSrgb(cr) * own + Srgb.toSrgb(red[at] * inv) * keep) * outCover;
		green[at] = Srgb.toLinear(Srgb.toSrgb(cg) * own + Srgb.toSrgb(green[at] * inv) * keep) * outCover;
		blue[at] = Srgb.toLinear(Srgb.toSrgb(cb) * own + Srgb.toSrgb(blue[at] * inv) * keep) * outCover;
		cover[at] = outCover;
	}

	/** Resolves averaged premultiplied pixels into the frame's ARGB output. */
	void downsample(Bins bins, int tile) {
		raster.begin(bins, tile);
		int n = supersample;
		// Each output pixel is the plain mean of its n*n samples, for example a weight of 1/4 at
		// supersample 2.
		float weight = 1f / (n * n);
		float[] red = region.red;
		float[] green = region.green;
		float[] blue = region.blue;
		float[] cover = region.fog;
		for (int y = raster.y0 / n; y < raster.y1 / n; y++) {
			for (int x = raster.x0 / n; x < raster.x1 / n; x++) {
				float r = 0f, g = 0f, b = 0f, a = 0f;
				for (int sy = 0; sy < n; sy++) {
					// Samples along a row are consecutive, so only each row's start needs index.
					int src = raster.index(x * n, y * n + sy);
					for (int sx = 0; sx < n; sx++, src++) {
						r += red[src];
						g += green[src];
						b += blue[src];
						a += cover[src];
					}
				}
				out[y * outWidth + x] = pixel(r * weight, g * weight, b * weight, a * weight);
			}
		}
	}

	private static int pixel(float r, float g, float b, float a) {
		// Zero coverage yields 0; otherwise colour is divided by alpha unless alpha is at least 1,
		// and alpha 0.5 becomes (int)(128.0) = 128.
		if (a <= 0f) {
			return 0;
		}
		float inv = a >= 1f ? 1f : 1f / a;
		int alpha = Math.min(255, (int) (a * 255f + 0.5f));
		return alpha << 24
				| Srgb.toByte(r * inv) << 16
				| Srgb.toByte(g * inv) << 8
				| Srgb.toByte(b * inv);
	}
}
