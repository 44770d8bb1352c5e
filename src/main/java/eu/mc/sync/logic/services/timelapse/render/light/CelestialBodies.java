/*
 * Adds the sun and moon quads and a flat star brightness onto the sky colour of each ray. The
 * constructor fixes the per-render state from Environment and Celestial: each quad's orientation,
 * the rain fade, the squared star brightness and the star rotation. add then runs once per ray.
 * The contributions are added rather than blended, so the sky colour must already be in rgb, and
 * channels may go above 1.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/// The sun, moon and stars, added onto the sky colour of a ray.
final class CelestialBodies {

	/// The distance of the body quads from the eye, in blocks.
	private static final float DISTANCE = 100.0f;

	private static final float SUN_SIZE = 30.0f;
	private static final float MOON_SIZE = 20.0f;

	/// The starfield, shared by every render.
	private static final Stars STARS = new Stars();

	/// Null where the texture is absent.
	private final Body sun;

	/// Null where the texture is absent.
	private final Body moon;

	/// How much of the sun and moon shows — `1 - rain`.
	private final float bodies;

	/**
	 * The star brightness squared, or 0 when it is not positive. A brightness of 0.5 adds 0.25 to
	 * every channel where a star is hit.
	 */
	private final float starLight;

	/**
	 * The cosine and sine of the star angle, worked out once so that each ray is rotated with
	 * multiplications only.
	 */
	private final float starCos;
	private final float starSin;

	CelestialBodies(final Environment environment, final Celestial celestial, final Texture sun, final Texture moon) {
		this.sun = sun == null ? null : new Body(sun, celestial.sunAngle, SUN_SIZE, false);
		this.moon = moon == null ? null : new Body(moon, celestial.moonAngle, MOON_SIZE, true);
		// Environment reports rain only as 0 or 1, so bodies is 1 (full strength) or 0 (sun and
		// moon skipped).
		this.bodies = 1.0f - environment.rain();

		final var illuminance = environment.value(Attribute.STAR_BRIGHTNESS);
		this.starLight = illuminance > 0.0f ? illuminance * illuminance : 0.0f;
		this.starCos = (float) Math.cos(celestial.starAngle);
		this.starSin = (float) Math.sin(celestial.starAngle);
	}

	/// Adds what the ray `(dx, dy, dz)` sees of the bodies and stars onto `rgb` in place.
	void add(final float dx, final float dy, final float dz, final float[] rgb) {
		if (this.bodies > 0.0f) {
			if (this.sun != null) this.sun.add(dx, dy, dz, this.bodies, rgb);
			if (this.moon != null) this.moon.add(dx, dy, dz, this.bodies, rgb);
		}
		// Short-circuits, so the starfield is not queried at all when there is no star light.
		if (this.starLight > 0.0f && this.star(dx, dy, dz)) {
			rgb[0] += this.starLight;
			rgb[1] += this.starLight;
			rgb[2] += this.starLight;
		}
	}

	/// Whether the ray hits a star, the ray turned into the starfield's rotated frame first.
	private boolean star(final float x, final float y, final float z) {
		// Rotates the ray by starAngle in the plane of y and -x. It passes z through as the first
		// coordinate, then the two rotated values.
		final var sz = -x;
		return STARS.hit(z, y * this.starCos + sz * this.starSin, -y * this.starSin + sz * this.starCos);
	}

	/// A textured quad facing the eye, centred [#DISTANCE] along its body's direction.
	private static final class Body {

		private final Texture texture;
		private final float[] centre;
		private final float[] across;
		private final float size;

		/// Whether the texture is read flipped in both axes — true for the moon.
		private final boolean mirrored;

		Body(final Texture texture, final float angle, final float size, final boolean mirrored) {
			this.texture = texture;
			this.centre = Celestial.towards(angle);
			this.across = Celestial.across(angle);
			this.size = size;
			this.mirrored = mirrored;
		}

		void add(final float dx, final float dy, final float dz, final float fade, final float[] rgb) {
			// The dot product of the ray with the body's direction. It is positive only for rays
			// within 90° of the body.
			final var facing = dx * this.centre[0] + dy * this.centre[1] + dz * this.centre[2];

			// Facing away from the body: no hit.
			if (facing <= 0.0f) return;

			// The hit on the quad's plane, relative to the quad's centre.
			final var t = DISTANCE / facing;
			// t scales the ray until its projection on the centre direction equals DISTANCE,
			// giving the point where it meets the quad's plane. A ray equal to the unit centre has
			// facing 1 and t = 100, so p = (0, 0, 0): the quad's centre.
			final var px = dx * t - this.centre[0] * DISTANCE;
			final var py = dy * t - this.centre[1] * DISTANCE;
			final var pz = dz * t - this.centre[2] * DISTANCE;

			// The hit in quad coordinates, each -1 to 1 across the quad.
			final var u = pz / this.size;
			// Both centre and across lie in the x/y plane, so z is the quad's other axis. Dividing
			// by size makes size the half-width, so the sun spans 60 blocks at a distance of 100.
			final var s = (px * this.across[0] + py * this.across[1] + pz * this.across[2]) / this.size;

			// Outside the quad.
			if (Math.abs(u) > 1.0f || Math.abs(s) > 1.0f) return;

			// Maps -1..1 onto 0..1; the moon reads the range reversed.
			final var m = this.mirrored ? (1.0f - u) / 2.0f : (u + 1.0f) / 2.0f;
			final var n = this.mirrored ? (1.0f - s) / 2.0f : (s + 1.0f) / 2.0f;

			// Nearest-neighbour sample of the texture's first frame.
			final var x = Math.min(this.texture.width() - 1, (int) (m * this.texture.width()));
			final var y = Math.min(this.texture.frameHeight() - 1, (int) (n * this.texture.frameHeight()));
			// Only rows below frameHeight are read, so any further frames stacked in the texture
			// are ignored.
			final var argb = this.texture.argb()[x + y * this.texture.width()];

			// Each channel is weighted by the texel's alpha and by the fade, so transparent texels
			// add nothing.
			final var alpha = (argb >>> 24) / 255.0f;
			rgb[0] += (argb >> 16 & 0xff) / 255.0f * alpha * fade;
			rgb[1] += (argb >> 8 & 0xff) / 255.0f * alpha * fade;
			rgb[2] += (argb & 0xff) / 255.0f * alpha * fade;
		}

	}

}
