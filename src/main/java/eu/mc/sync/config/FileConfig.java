/*
 * Keeps files that hold the API token or queued chat (config.yml, the queue journal) readable by
 * the server's own user only. Where the file system has POSIX permissions the file becomes
 * rw-------; elsewhere the read and write flags are taken from everyone but the owner. This is a
 * best effort: a file system that refuses leaves the file as it was, and the server runs on.
 */
package eu.mc.sync.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Owner-only file permissions.
 */
public final class FileConfig {

    private FileConfig() {
    }

    /**
     * Restricts the file to its owner; a missing file or a refusal is left alone.
     */
    public static void ownerOnly(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try {
            if (Files.getFileAttributeView(path, PosixFileAttributeView.class) != null) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
                return;
            }
            File file = path.toFile();
            // Taken from everyone first, then given back to the owner alone.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (IOException | RuntimeException e) {
            // Permissions are a safeguard, not a condition for running.
        }
    }
}
