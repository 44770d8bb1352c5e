package eu.mc.sync.logic.services.timelapse.render.mesh;

/**
 * Optional column-granular read access for sources that can answer a whole
 * vertical column cheaply.
 */
public interface SectionColumns {

    /**
     * Fills {@code out} with the lowest captured data for the column at the
     * given coordinates.
     */
    void lowestCaptured(int blockX, int blockZ, int blockY, byte[] out);
}
