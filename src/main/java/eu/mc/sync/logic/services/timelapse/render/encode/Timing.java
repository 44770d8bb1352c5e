/*
 * Bundles frame duration, final hold, date-label flag, pacing and transparency into one value,
 * which of() copies field by field from RenderJobSettings.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

/**
 * The timing and labelling of a shot sequence, taken from the render job
 * settings.
 */
record Timing(int frameMillis, int holdLastMillis, boolean dateLabel,
              RenderJobSettings.Pacing pacing, boolean transparent) {

  static Timing of(RenderJobSettings settings) {
    return new Timing(settings.frameMillis(), settings.holdLastMillis(),
        settings.dateLabel(), settings.pacing(), settings.transparent());
  }
}
