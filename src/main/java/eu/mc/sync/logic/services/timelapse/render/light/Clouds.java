/*
 * Casts each upward ray to the horizontal plane at cloud height and finds the texture cell it
 * lands in, shifted by a drift that depends on the tick. Where that cell is filled, it pulls the
 * ray's colour toward the shaded cloud colour, more weakly the farther away the hit is. The
 * constructor holds the per-render state, and blend runs once per ray.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/// The cloud layer seen from below: a texture of cells drifting along `x` on a flat plane,
/// blended over the rays that climb to it.
final class Clouds {

	/// The size of one texture cell on the cloud plane, in blocks.
	static final float CELL = 12.0f;

	/// The distance along a ray at which the clouds have faded out entirely.
	static final float FADE_END = 2048.0f;

	/// The darkening of the clouds' underside.
	private static final float BOTTOM_SHADE = 0.7f;

	/// The blocks the sheet drifts along `x` per tick.
	private static final float DRIFT_PER_TICK = 0.030000001f;

	/// The ticks the sheet takes to drift one cell; the drift wraps after the whole sheet.
	private static final int TICKS_PER_CELL = 400;

	/// Cells whose alpha lies below this are empty.
	private static final int EMPTY_ALPHA = 10;

	private final Texture texture;
	private final double eyeX;
	private final double eyeY;
	private final double eyeZ;
	private final double drift;
	private final float bottom;
	/**
	 * Expects at least four components, with index 3 read as the cloud's opacity.
	 */
	private final float[] colour;

	Clouds(final Texture texture, final double eyeX, final double eyeY, final double eyeZ, final long tick, final float height, final float[] colour) {
		this.texture = texture;
		this.eyeX = eyeX;
		this.eyeY = eyeY;
		this.eyeZ = eyeZ;
		// The drift wraps after width × 400 ticks. At that point it equals width × 12 blocks, one
		// whole sheet: width 256 wraps every 102400 ticks at 3072 blocks. floorMod keeps negative
		// ticks non-negative.
		this.drift = Math.floorMod(tick, (long) texture.width() * TICKS_PER_CELL) * DRIFT_PER_TICK;
		this.bottom = height;
		this.colour = colour;
	}

	/// Applies one ray's `(dx, dy, dz)` onto `rgb` in place, pulling the sky toward the
	/// cloud's flat colour where the ray meets a cloud cell.
	void blend(final float dx, final float dy, final float dz, final float[] rgb) {
		// Eye at or above the cloud plane, or a ray that does not climb: no cloud.
		if (this.eyeY >= this.bottom || dy <= 0.0f) return;

		// This is the ray parameter at the cloud plane. It equals the distance to the plane only
		// when the direction is unit length.
		final var t = (this.bottom - this.eyeY) / dy;
		if (t >= FADE_END) return;
		// The sheet sits offset along z by a fixed amount.
		final var cellX = Math.floorMod((long) Math.floor((this.eyeX + dx * t + this.drift) / CELL), this.texture.width());
		// Flooring before floorMod sends negative coordinates to the right cell; -5 blocks lands
		// in cell -1, which wraps to the last column or row.
		final var cellZ = Math.floorMod((long) Math.floor((this.eyeZ + dz * t + 3.96f) / CELL), this.texture.frameHeight());
		// The texel's alpha, taken with >>> so that 255 does not read as negative.
		if ((this.texture.argb()[cellX + cellZ * this.texture.width()] >>> 24) < EMPTY_ALPHA) return;

		// For example, a colour alpha of 0.8 at t = 1024 gives 0.4, so each channel moves 40% of
		// the way toward 0.7 times the cloud colour.
		final var alpha = this.colour[3] * (float) (1.0 - t / FADE_END);
		for (int c = 0; c < 3; c++) rgb[c] += alpha * (this.colour[c] * BOTTOM_SHADE - rgb[c]);
	}

}
