/*
 * Sky settings of a render: time of day, what fills empty pixels, the background colour, clouds
 * and weather.
 */
package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * @param background what fills the pixels no geometry hits
 * @param colour the background colour, for COLOUR
 */
public record Sky(
  int dayTime,
  Sky.Background background,
  int colour,
  boolean clouds,
  int weather
) {

  public enum Background {SKY, COLOUR, TRANSPARENT}
}
