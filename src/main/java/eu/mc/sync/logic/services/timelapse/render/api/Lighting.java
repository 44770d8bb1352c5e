package eu.mc.sync.logic.services.timelapse.render.api;

/** The lighting the shaders apply. */
public interface Lighting {

  /**
   * The brightness of one corner vertex, written to {@code out}.
   */
  void shade( int corner, int corners,
              float nx, float ny, float nz,
              float u0, float v0, float u1, boolean up,
              int layer,
              float ao,
              float[] out );

  /** The light direction. */
  float[] lightDirection();

  /** Whether the lighting casts shadows. */
  boolean castsShadows();
}
