package eu.mc.sync.logic.services.timelapse.render.worker.host;

import java.io.IOException;
import java.nio.file.Path;

/** Writes one area's snapshot at a given time into a file. */
@FunctionalInterface
public interface SnapshotExporter {

    /**
     * @return whether the area has any data at that time
     * @throws IOException when the export itself failed
     */
    boolean export(String area, long time, Path out) throws IOException;
}
