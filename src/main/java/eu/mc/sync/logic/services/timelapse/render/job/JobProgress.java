package eu.mc.sync.logic.services.timelapse.render.job;

import java.io.IOException;

/** Progress reporting during a job. */
public interface JobProgress {

    /** The job started preparing. */
    void preparing() throws IOException;

    /** The planned total and how many frames are already finished. */
    void planned(int total, int done) throws IOException;

    /** One frame rendered, taking {@code millis}. */
    void frameDone(int index, long millis) throws IOException;

    /** The frame's snapshot is gone — the frame counts as finished and renders nothing. */
    void frameSkipped(int index) throws IOException;

    /** Every frame is done, so encoding is finished now. */
    void encoding() throws IOException;

    /**
     * The finished file is in the store.
     *
     * @param size     the file's size in bytes
     * @param mimeType the file's media type
     * @param fileName the suggested download name ({@code timelapse-<area>.<ext>})
     */
    void succeeded(long size, String mimeType, String fileName) throws IOException;
}
