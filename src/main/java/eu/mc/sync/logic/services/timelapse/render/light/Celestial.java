/*
 * Converts the environment's sun, moon and star angles from degrees to radians once, and turns an
 * orbit angle into unit vectors in the x/y plane. lightDirection picks the sun or the moon from
 * how high the sun stands, then caps the elevation. CelestialBodies reuses towards, across and
 * these angles to place its quads.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

/// The sun and moon directions a render is lit by, placed from the environment's angles.
final class Celestial {

	/// The highest elevation, in degrees, the light direction is allowed to reach.
	static final double MAX_SHADOW_ELEVATION = 50.0;

	/// The height above which the sun, rather than the moon, gives the light.
	static final float SHADOW_ELEVATION = 0.05F;

	/// The sun's orbit angle, in radians.
	final float sunAngle;

	/// The moon's orbit angle, in radians.
	final float moonAngle;

	/// The stars' rotation angle, in radians.
	final float starAngle;

	Celestial(final Environment environment) {
		this.sunAngle = (float) Math.toRadians(environment.value(Attribute.SUN_ANGLE));
		this.moonAngle = (float) Math.toRadians(environment.value(Attribute.MOON_ANGLE));
		this.starAngle = (float) Math.toRadians(environment.value(Attribute.STAR_ANGLE));
	}

	/// The direction towards a body orbiting at `angle`, in the `x`/`y` plane.
	static float[] towards(final float angle) {
		// Angle 0 points straight up at (0, 1, 0), and π/2 points along -x. The y component is the
		// sine of the body's elevation.
		return new float[] {(float) -Math.sin(angle), (float) Math.cos(angle), 0.0f};
	}

	/// The direction along the orbit at `angle`, perpendicular to [#towards].
	static float[] across(final float angle) {
		// This is the derivative of towards with respect to the angle, so it is unit length and
		// lies in the same plane.
		return new float[] {(float) -Math.cos(angle), (float) -Math.sin(angle), 0.0f};
	}

	/// The sun's placed direction.
	float[] sun() { return towards(this.sunAngle); }

	/// The moon's placed direction.
	float[] moon() { return towards(this.moonAngle); }

	/// The direction the render lights by: the sun while it stands above [#SHADOW_ELEVATION],
	/// the moon otherwise — and, above [#MAX_SHADOW_ELEVATION] degrees, held at that elevation
	/// on the body's side of the sky.
	float[] lightDirection() {
		final var sun = this.sun();
		// sun[1] is the sine of the sun's elevation, so the moon takes over once the sun sits
		// within that small height of the horizon or below it.
		final var direction = (sun[1] > SHADOW_ELEVATION) ? sun : this.moon();
		final var ceiling = Math.sin(Math.toRadians(MAX_SHADOW_ELEVATION));
		// The ceiling is sin 50°, about 0.766. A sun straight overhead has y = 1, so it is capped.
		if (direction[1] <= ceiling) return direction;
		// Any x at or below 1e-6 counts as the negative side. A body exactly overhead (x = -0)
		// therefore becomes (-cos 50°, sin 50°, 0), about (-0.643, 0.766, 0).
		final var quadrant = direction[0] > 1e-6f ? 1.0f : -1.0f;
		final var cos = Math.cos(Math.toRadians(MAX_SHADOW_ELEVATION));
		return new float[] {(float) (quadrant * cos), (float) ceiling, 0.0f};
	}

}
