/*
 * Plugs the timelapse service into its host as a TimelapsePart. The constructor builds a
 * TimelapseService whose Host callbacks forward to the part's host settings or to the platform's
 * logging and world access. Every public method then forwards to that service, so capabilities,
 * event shots, file requests and start and stop all end there.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.logic.services.files.FileFrame;
import eu.mc.sync.logic.services.files.TimelapsePart;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.Consumer;

/**
 * The timelapse module; it reaches the server through the {@link PlatformAdapter} of its host.
 */
public final class TimelapseModule implements TimelapsePart {

    private final TimelapseService service;

    public TimelapseModule(TimelapsePart.Host host) {
        PlatformAdapter platform = host.platform();
        // The anonymous host reads the outer host and platform on every call, so values such as
        // allowed or playersOnline are current each time the service asks.
        this.service = new TimelapseService(new TimelapseService.Host() {
            @Override
            public WorldAccess world() {
                // Looked up from the platform on each call rather than kept in a field.
                return platform.part(WorldAccess.class);
            }

            @Override
            public boolean allowed() {
                return host.allowed();
            }

            @Override
            public boolean readFiles() {
                return host.readFiles();
            }

            @Override
            public String minecraftVersion() {
                return host.minecraftVersion();
            }

            @Override
            public boolean renderAccepted() {
                return host.renderAccepted();
            }

            @Override
            public String renderManifestUrl() {
                return host.renderManifestUrl();
            }

            @Override
            public String renderFfmpeg() {
                return host.renderFfmpeg();
            }

            @Override
            public int renderThreads() {
                return host.renderThreads();
            }

            @Override
            public long renderCacheBytes() {
                return host.renderCacheBytes();
            }

            @Override
            public boolean playersOnline() {
                return host.playersOnline();
            }

            @Override
            public String renderProcess() {
                return host.renderProcess();
            }

            @Override
            public long renderInlineHeap() {
                return host.renderInlineHeap();
            }

            @Override
            public void debug(String message) {
                platform.logDebug(message);
            }

            @Override
            public void warn(String message) {
                // Both warn forms go to the severe log, the second with its cause attached.
                platform.logSevere(message);
            }

            @Override
            public void warn(String message, Throwable error) {
                platform.logSevere(message, error);
            }
        }, host.folder());
    }

    @Override
    public String capability() {
        return service.capability();
    }

    @Override
    public String renderCapability() {
        return service.renderCapability();
    }

    @Override
    public String shotCapability() {
        return service.shotCapability();
    }

    @Override
    public String eventShot(EventShotRequest request) {
        // The request goes to the service's shot handler, and that handler's string result is
        // returned to the caller.
        return service.shots().offer(request);
    }

    @Override
    public void start() {
        // Start and stop are forwarded directly; the service does its own setup and shutdown.
        service.start();
    }

    @Override
    public void stop() {
        service.stop();
    }

    @Override
    public void submit(FileFrame request, Consumer<FileFrame> answer) {
        // The answer consumer is handed through, so the service decides when and on which thread
        // it is called.
        service.submit(request, answer);
    }
}
