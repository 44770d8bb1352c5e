package eu.mc.sync.logic.services.timelapse.render.api;

/**
 * The frame terrain, sampled on a regular column grid, one value per node.
 *
 * <p>Nodes cover minX..minX+(width-1)*step by minZ..minZ+(depth-1)*step.</p>
 */
public record FarTerrain( int minX, int minZ, int step,
                          int width, int depth,
                          int[] top, int[] state,
                          int[] water, int[] biome ) {

}
