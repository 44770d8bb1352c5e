package eu.mc.sync.logic.services.timelapse.render.api;

/** Everything, besides the assets and the world, a picture is rendered with. */
public record RenderView(
  Camera camera,
  int width, int height,
  int supersample,
  Sky sky,
  boolean smoothLight,
  boolean shadows,
  double brightness,
  double fogStart, double fogEnd,
  long tick
) {

}
