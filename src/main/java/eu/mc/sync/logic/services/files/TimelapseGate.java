/*
 * Opens the timelapse module for the file service. The module pulls in the renderer and the world
 * capture, so a class missing or failing at run time must not take the file manager down with it:
 * open builds TimelapseModule and, should that throw, logs why and hands back a part that answers
 * every question with "no:error" and every request with an "unavailable" failure.
 */
package eu.mc.sync.logic.services.files;

import eu.mc.sync.logic.services.timelapse.TimelapseModule;

import java.util.function.Consumer;

/**
 * Builds the timelapse part, or a stand-in that says it is unavailable.
 */
public final class TimelapseGate {

    private TimelapseGate() {
    }

    /** The timelapse module for this host; never null. */
    public static TimelapsePart open(TimelapsePart.Host host) {
        try {
            return new TimelapseModule(host);
        } catch (RuntimeException | LinkageError broken) {
            // Only this feature is lost; files, map and direct channels go on without it.
            host.platform().logSevere("Timelapses are unavailable: " + broken, broken);
            return new Unavailable();
        }
    }

    /** The part left when the module could not be built. */
    static final class Unavailable implements TimelapsePart {

        @Override
        public String capability() {
            return "no:error";
        }

        @Override
        public String renderCapability() {
            return "no:error";
        }

        @Override
        public String shotCapability() {
            return "no:error";
        }

        @Override
        public String eventShot(EventShotRequest request) {
            return null;
        }

        @Override
        public void start() {
            // Nothing runs.
        }

        @Override
        public void stop() {
            // Nothing runs.
        }

        @Override
        public void submit(FileFrame request, Consumer<FileFrame> answer) {
            answer.accept(request.failure(new FileAccessException("unavailable", "timelapse")));
        }
    }
}
