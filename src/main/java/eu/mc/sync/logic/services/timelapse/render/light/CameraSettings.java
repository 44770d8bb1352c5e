package eu.mc.sync.logic.services.timelapse.render.light;

/// A render's camera framing. `zoom` and `target` may be `null`; `orbit` is the yaw added over
/// the render, scaled by the position passed to [#yawAt].
public record CameraSettings(int yaw, int pitch, Double zoom, double[] target, boolean perspective, int fov, int orbit) {

	/// The default framing.
	public static final CameraSettings DEFAULT = new CameraSettings(45, 35, null, null, false, 70, 0);

	/// The effective zoom — `zoom`, or 1.0 when unset.
	double multiplier() { return this.zoom == null ? 1.0 : this.zoom; }

	/// The whole-degree yaw at `position` — the base plus that share of `orbit`, rounded.
	public int yawAt(final double position) { return this.yaw + (int) Math.round(this.orbit * position); }

}
