/*
 * Keeps the automatic framing that TimelapseView computes for an outline, so that repeated calls
 * with the same outline, camera setting and size reuse one result. The cache holds a single entry:
 * the outline is compared by reference, the camera setting and size by record equality, and any
 * difference replaces the entry. The auto radius is computed from the given camera, while the auto
 * target comes from a shot taken with a copy of the camera whose third and fourth components are
 * null.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.encode.RenderJobSettings;
import eu.mc.sync.logic.services.timelapse.render.light.CameraSettings;
import eu.mc.sync.logic.services.timelapse.render.light.TimelapseView;

import java.util.List;

/** Caches the automatic framing for one outline, camera setting and output size.
 *  @see TimelapseView */
final class FrameFraming {
    record Framing(List<double[]> outline, double autoRadius, double[] autoTarget) {
    }

    private record Key(RenderJobSettings.Camera camera, int width, int height) {
    }

    private List<double[]> outline;
    private Key key;
    private Framing framing;

    /** Returns the cached framing, recomputing it when the outline, the camera
     *  setting or the size changes. */
    synchronized Framing of(List<double[]> outline, RenderJobSettings settings, CameraSettings camera,
                            int width, int height) {
        Key wanted = new Key(settings.camera(), width, height);
        // A new list with equal contents still causes a recompute, because only the reference is
        // compared.
        if (this.outline != outline || !wanted.equals(key)) {
            this.framing = compute(outline, camera, width, height);
            this.outline = outline;
            this.key = wanted;
        }
        return framing;
    }

    private static Framing compute(List<double[]> outline, CameraSettings camera, int width, int height) {
        CameraSettings auto = new CameraSettings(camera.yaw(), camera.pitch(), null, null,
                camera.perspective(), camera.fov(), camera.orbit());
        return new Framing(outline, TimelapseView.autoRadius(outline, camera, width, height),
                TimelapseView.shot(outline, auto, width, height, 0.0).target());
    }
}
