package eu.mc.sync.logic.services.timelapse.render.mesh;

/**
 * Optional column-granular read access for sources that can answer a whole
 * vertical column cheaply.
 */
public interface SectionColumns {

    /**
     * Fills {@code out} with each of the section's 256 columns' lowest captured
     * local y (index {@code z * 16 + x}), {@code -1} where the column holds none.
     */
    void lowestCaptured(int sx, int sy, int sz, byte[] out);
}
