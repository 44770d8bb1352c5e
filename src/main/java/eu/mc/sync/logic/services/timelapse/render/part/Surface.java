/*
 * Bundles the per-part draw settings that QuadWriter forwards to the Mesh. Instances are
 * immutable; tinted and in return altered copies.
 */
package eu.mc.sync.logic.services.timelapse.render.part;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/**
 * One quad's surface — the texture it samples and the layer it draws in, for every part of a model through {@link ModelDrawer}.
 *
 * @mc.behavior {@code tint} is an RGB colour, {@code shade} turns on normal-based shading, {@code doubleSided} skips the backface cull.
 */
public record Surface(Texture texture, Layer layer, int tint, int emission, boolean shade, boolean doubleSided) {

    /**
     * Both factories use a white tint, no emission and shading on; they differ only in
     * doubleSided.
     */
    public static Surface cutoutNoCull(Texture texture) { return new Surface(texture, Layer.CUTOUT, 0xFFFFFF, 0, true, true); }

    public static Surface cutout(Texture texture) { return new Surface(texture, Layer.CUTOUT, 0xFFFFFF, 0, true, false); }

    public Surface tinted(int rgb) { return new Surface(texture, layer, rgb, emission, shade, doubleSided); }

    /**
     * Keeps tint, emission and flags, so a surface can move to another layer without losing them.
     */
    public Surface in(Layer to) { return new Surface(texture, to, tint, emission, shade, doubleSided); }
}
