/*
 * One newer release the catalog offers. UpdateService compares its version with the installed one
 * and logs it; nothing else of the release is kept, since nothing is installed.
 */
package eu.mc.sync.update;

/**
 * A version the catalog offers for this loader and Minecraft version.
 */
public final class AvailableUpdate {

    private final ModVersion version;

    public AvailableUpdate(ModVersion version) {
        this.version = version;
    }

    /** The offered version. */
    public ModVersion getVersion() {
        return version;
    }
}
