package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * The view, the eye looks at the target.
 */
public record Camera(
  double eyeX, double eyeY, double eyeZ,
  double targetX, double targetY, double targetZ,
  double rollDegrees,
  boolean orthographic,
  double fovDegrees,
  double orthoHalfHeight,
  double near, double far
) {

}
