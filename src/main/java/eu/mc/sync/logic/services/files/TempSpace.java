/*
 * Where the file operations keep transient files: archives waiting to be fetched and the notes of
 * uploads in progress. It lives in the files work folder, or in the system's temporary folder when
 * there is none, and hands out one sub-folder per kind, created on first use.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The files' temporary folder.
 */
public final class TempSpace {

    private final File base;

    /** @param work the files work folder, or null to use the system's temporary folder */
    public TempSpace(File work) {
        this.base = work != null ? new File(work, "temp") : new File(System.getProperty("java.io.tmpdir"), "mc-sync-files");
    }

    /** The sub-folder for one kind of transient file, created when missing. */
    File folder(String kind) throws IOException {
        File folder = new File(base, kind);
        Files.createDirectories(folder.toPath());
        return folder;
    }
}
