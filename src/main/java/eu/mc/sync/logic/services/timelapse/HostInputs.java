/*
 * Adapts the TimelapseService host to the renderer's Inputs. Every asset or readiness query goes
 * through resources(), which builds one RenderResources on first use. It does so only while the
 * service is not closed, the host allows rendering, a world exists and a Minecraft version is
 * known. close releases the resources and sets the closed flag. open clears the flag, so the next
 * query can build fresh resources. Creation and release synchronize on this object, so they never
 * interleave.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;
import eu.mc.sync.logic.services.timelapse.render.assets.RenderAssets;
import eu.mc.sync.logic.services.timelapse.render.dump.Dumper;
import eu.mc.sync.logic.services.timelapse.render.job.RenderReadiness;
import eu.mc.sync.logic.services.timelapse.render.job.RenderResources;

import java.nio.file.Path;
import java.util.Optional;

/**
 * The renderer seen from the host. The render resources are created lazily
 * while the host allows rendering, and are closed again with the service.
 */
final class HostInputs implements RenderParts.Inputs {
    private final TimelapseFolder folder;
    private final TimelapseService.Host host;
    /**
     * Created under the monitor and reset to null by close. It stays null while the host reports
     * no Minecraft version.
     */
    private RenderResources resources;
    /**
     * Volatile because readiness reads it outside the lock when no resources are returned.
     */
    private volatile boolean closed;

    HostInputs(TimelapseFolder folder, TimelapseService.Host host) {
        this.folder = folder;
        this.host = host;
    }

    /**
     * Returns null without creating anything whenever the gate fails. The gate is rechecked on
     * every call, so existing resources are hidden as soon as the host disallows rendering, but
     * they stay open until close.
     */
    private synchronized RenderResources resources() {
        if (closed || !host.allowed() || host.world() == null) return null;
        String minecraftVersion = host.minecraftVersion();
        if (resources == null && minecraftVersion != null) {
            resources = new RenderResources(new RenderAssets(folder.root(), minecraftVersion, host::renderAccepted,
                    host.renderManifestUrl()),
                    new Dumper(), host::warn);
        }
        return resources;
    }

    @Override
    public RenderReadiness readiness() {
        RenderResources current = resources();
        if (current != null) return current.readiness();
        // Without resources, DOWNLOADING means everything but the version or the resources
        // themselves is in place and the host accepted rendering. For example, a known world with
        // no version yet and acceptance gives DOWNLOADING, while a closed service gives DISABLED.
        boolean coming = !closed && host.allowed() && host.world() != null && host.renderAccepted();
        return coming ? new RenderReadiness(RenderReadiness.State.DOWNLOADING, null, null, 0.0)
                : new RenderReadiness(RenderReadiness.State.DISABLED, null, null, 0.0);
    }

    @Override
    public Optional<Assets> assets() {
        RenderResources current = resources();
        return current == null ? Optional.empty() : current.assets();
    }

    @Override
    public int threads() { return host.renderThreads(); }

    @Override
    public boolean acceptDownload() { return host.renderAccepted(); }

    /**
     * Both directories are resolved under the folder's render directory; nothing here creates
     * them.
     */
    @Override
    public Path skins() { return folder.render().toPath().resolve("skins"); }

    @Override
    public Path temp() { return folder.render().toPath().resolve("tmp"); }

    @Override
    public synchronized void open() { closed = false; }

    @Override
    public synchronized void close() {
        // The flag is set before the release, so resources() cannot rebuild what is being closed
        // until open is called.
        closed = true;
        if (resources != null) {
            resources.close();
            resources = null;
        }
    }
}
