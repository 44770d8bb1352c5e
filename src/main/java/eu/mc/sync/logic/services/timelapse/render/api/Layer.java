/*
 * Mesh stores the ordinal in two flag bits, so at most four layers fit.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/** The render layers. */
public enum Layer {
  SOLID,
  CUTOUT,
  TRANSLUCENT
}
