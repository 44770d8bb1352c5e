/*
 * Looks up sky light, block light and biome tint colour at world coordinates for the block
 * renderer.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * The light lookup the block renderer applies.
 */
public interface LightProbe {

  float sky( double x, double y, double z );

  float block( double x, double y, double z );

  /** The tint colour of that kind at one point. */
  int tint( BakedBlock.Tint kind, double x, double y, double z );
}
