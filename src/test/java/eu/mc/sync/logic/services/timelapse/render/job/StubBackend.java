/*
 * Test support for the job tests: stub backend.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import eu.mc.sync.logic.services.timelapse.render.encode.EncodeException;

import java.io.File;
import java.io.IOException;

/** A backend for tests, which override the one of execute and look they drive. */
class StubBackend implements RenderBackend {
    @Override
    public String kind() {
        return "inline";
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void execute(RenderJob job, JobProgress progress, JobControl control)
            throws RenderFailure, EncodeException, IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public File look(Look look) throws RenderFailure, IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }
}
