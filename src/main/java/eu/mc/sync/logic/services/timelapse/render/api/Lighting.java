package eu.mc.sync.logic.services.timelapse.render.api;

/** The lighting the shaders apply. */
public interface Lighting {

  /**
   * The lit linear colour of one pixel, written to {@code out[0..2]}: the texel's RGB times the
   * tint, the ambient occlusion, the face shade of the normal when {@code faceShade} is set, and
   * the light of the {@code sky} and {@code block} levels (0..15), block light raised to at least
   * {@code emission}, with {@code shadow} the share the shadow map leaves lit.
   */
  void shade( int texel, int tintRgb,
              float ao, float sky, float block,
              float nx, float ny, float nz,
              boolean faceShade,
              int emission,
              float shadow,
              float[] out );

  /** The light direction. */
  float[] lightDirection();

  /** Whether the lighting casts shadows. */
  boolean castsShadows();
}
