/*
 * Read access to stored snapshots for the renderer: times lists what exists for an area, world
 * opens one snapshot, and bundle optionally writes a self-contained file, which by default it
 * declines to do.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Gives the renderer access to the snapshots of an area; the renderer is separated
 * from the storage and reads via this interface.
 */
public interface SnapshotSource {

    /** Times of the snapshots of an area, empty when there are none. */
    List<Long> times(String areaId);

    /**
     * Opens the snapshot of an area at the given time for reading, {@code null} when there is
     * none.
     */
    RenderWorld world(String areaId, long time) throws IOException;

    /**
     * Writes the snapshot of an area taken at the given time as a self-contained {@code .mctb}
     * file the renderer can read.
     *
     * @return true when the snapshot exists and the file has been written
     */
    default boolean bundle(String areaId, long time, Path out) throws IOException {
        // Writes nothing and leaves out untouched, so a caller cannot tell "unsupported" apart
        // from "no such snapshot".
        return false;
    }
}
