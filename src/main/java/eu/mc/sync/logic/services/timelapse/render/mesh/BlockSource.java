package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.render.api.BakedBlock;
import eu.mc.sync.logic.services.timelapse.render.api.Face;

/** The mesher's view of baked blocks and their per-block properties. */
interface BlockSource {

    /** The baked model of {@code blockId} at (x, y, z). */
    BakedBlock block(String blockId, int x, int y, int z);

    /** The light level {@code blockId} emits. */
    int lightEmission(String blockId);

    /** Whether the face of {@code of} on {@code face} toward {@code neighbour} is hidden. */
    boolean skipsFace(String of, String neighbour, Face face);

    /** Writes the model offset of {@code blockId} at (x, y, z) into {@code out}. */
    void offset(String blockId, int x, int y, int z, float[] out);
}
