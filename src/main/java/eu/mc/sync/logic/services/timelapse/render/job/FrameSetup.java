package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.api.Lighting;
import eu.mc.sync.logic.services.timelapse.render.api.RenderView;
import eu.mc.sync.logic.services.timelapse.render.raster.Background;

import java.util.List;

/**
 * Everything the pipeline derives for one camera position.
 *
 * @param view        the camera view
 * @param lighting    the sun and sky lighting
 * @param background  the background fill
 * @param skyPreset   the sky preset
 * @param skyTop      sky zenith color
 * @param skyHorizon  sky horizon color
 * @param autoRadius  the camera's framing radius
 * @param autoTarget  the camera's focus point
 * @param outline     the camera area's outline
 * @param fog         the fog falloff
 */
public record FrameSetup(RenderView view, Lighting lighting, Background background, String skyPreset, int skyTop,
                  int skyHorizon, double autoRadius, double[] autoTarget, List<double[]> outline,
                  FrameSetup.Fog fog) {

    /** The fog falloff distances and radii. */
    public record Fog(double start, double end, double radius, double farRadius) {}
}
