/*
 * Scans a texture's alpha once to pick its render layer; the forced flag skips the scan.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import eu.mc.sync.logic.services.timelapse.render.api.Layer;
import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/**
 * Layer classification for a loaded texture by its alpha channel:
 * translucent ({@link Layer#TRANSLUCENT}, any partial coverage or forced),
 * cut out ({@link Layer#CUTOUT}, some fully transparent pixels),
 * or fully covered ({@link Layer#SOLID}).
 */
final class TextureLayers {

    private TextureLayers() {
    }

    static Layer of(Texture texture, boolean forceTranslucent) {
        if (forceTranslucent) {
            return Layer.TRANSLUCENT;
        }
        boolean holes = false;
        for (int argb : texture.argb()) {
            // The unsigned shift yields alpha as 0..255 regardless of the sign bit.
            int a = argb >>> 24;
            if (a == 0) {
                holes = true;
            } else if (a < 255) {
                // Partial alpha returns at once, while a fully clear pixel only marks holes and
                // the scan continues.
                return Layer.TRANSLUCENT;
            }
        }
        // A texture with no pixels has no holes and is classed SOLID.
        return holes ? Layer.CUTOUT : Layer.SOLID;
    }
}
