/*
 * Keeps the content a file had before the file manager overwrote or deleted it, so the bot can show
 * and restore older versions. Each path gets a folder named by the hash of its relative path, and
 * each kept copy is a file named by the time it was kept. Copies are written beside their final
 * name and moved in place, so a half-written copy never shows as a version. sweep keeps the newest
 * copies of each path within an age and a total size.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Older versions of changed files.
 */
public final class FileHistory {

    /** Files larger than this are not kept. */
    static final long MAX_FILE_BYTES = 64L * 1024 * 1024;
    /** Versions kept per path. */
    static final int KEEP_PER_FILE = 20;
    /** Versions older than this go. */
    static final long MAX_AGE_MILLIS = 30L * 24 * 60 * 60 * 1000;
    /** All versions together stay below this; the oldest go first. */
    static final long MAX_TOTAL_BYTES = 512L * 1024 * 1024;
    /** The least time between two sweeps that are not forced. */
    static final long SWEEP_MILLIS = 10L * 60 * 1000;

    private static final String VERSION = ".v";

    /** The folder of all versions; null when there is nowhere to keep them. */
    private final File folder;
    private long lastSweep;

    /** One kept version: when it was kept and how large it is. */
    public static final class Version {
        public final long time;
        public final long size;

        Version(long time, long size) {
            this.time = time;
            this.size = size;
        }
    }

    /** @param folder where versions are kept; null keeps none */
    public FileHistory(File folder) {
        this.folder = folder;
    }

    /** The file of the version kept at {@code time}; null when there is none. */
    public File version(String relative, long time) {
        if (folder == null) {
            return null;
        }
        File file = new File(folderOf(relative), time + VERSION);
        return file.isFile() ? file : null;
    }

    /** The versions of a path, newest first. */
    public Iterable<Version> versions(String relative) {
        List<Version> versions = new ArrayList<>();
        if (folder == null) {
            return versions;
        }
        for (File file : files(folderOf(relative))) {
            versions.add(new Version(timeOf(file), file.length()));
        }
        return versions;
    }

    /**
     * Keeps a copy of the file as it is now. False when nothing was kept: no history folder, no regular file,
     * a file too large, or a copy that failed.
     */
    public synchronized boolean keep(String relative, File file) {
        if (folder == null || !file.isFile() || file.length() > MAX_FILE_BYTES) {
            return false;
        }
        File target = folderOf(relative);
        File temp = null;
        try {
            Files.createDirectories(target.toPath());
            // The path is noted beside its versions, so the folder can be told apart by a person looking.
            Files.write(new File(target, "path").toPath(), relative.getBytes(StandardCharsets.UTF_8));
            long time = System.currentTimeMillis();
            // Two versions kept in the same millisecond get distinct names.
            while (new File(target, time + VERSION).exists()) {
                time++;
            }
            temp = new File(target, time + ".tmp");
            Files.copy(file.toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), new File(target, time + VERSION).toPath());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            FileTools.delete(temp);
        }
    }

    /** Drops versions beyond the count, age and total size limits; unforced, at most every ten minutes. */
    public synchronized void sweep(boolean force) {
        long now = System.currentTimeMillis();
        if (folder == null || !force && now - lastSweep < SWEEP_MILLIS) {
            return;
        }
        lastSweep = now;
        File[] paths = folder.listFiles(File::isDirectory);
        if (paths == null) {
            return;
        }
        List<File> kept = new ArrayList<>();
        for (File path : paths) {
            File[] temps = path.listFiles((dir, name) -> name.endsWith(".tmp"));
            if (temps != null) {
                for (File temp : temps) {
                    FileTools.delete(temp);
                }
            }
            List<File> versions = files(path);
            for (int i = 0; i < versions.size(); i++) {
                File version = versions.get(i);
                if (i >= KEEP_PER_FILE || now - timeOf(version) > MAX_AGE_MILLIS) {
                    FileTools.delete(version);
                } else {
                    kept.add(version);
                }
            }
        }
        // Newest first; whatever does not fit under the total goes, oldest first.
        kept.sort(Comparator.comparingLong((File file) -> timeOf(file)).reversed());
        long total = 0;
        for (File version : kept) {
            total += version.length();
            if (total > MAX_TOTAL_BYTES) {
                FileTools.delete(version);
            }
        }
        for (File path : paths) {
            if (files(path).isEmpty()) {
                FileTools.delete(new File(path, "path"));
                FileTools.delete(path);
            }
        }
    }

    private File folderOf(String relative) {
        return new File(folder, FileHashes.of(relative.getBytes(StandardCharsets.UTF_8)).substring(0, 32));
    }

    /** The version files of one path, newest first. */
    private static List<File> files(File path) {
        List<File> versions = new ArrayList<>();
        File[] files = path.listFiles((dir, name) -> name.endsWith(VERSION) && timeOf(name) > 0);
        if (files != null) {
            for (File file : files) {
                versions.add(file);
            }
        }
        versions.sort(Comparator.comparingLong((File file) -> timeOf(file)).reversed());
        return versions;
    }

    private static long timeOf(File file) {
        return timeOf(file.getName());
    }

    private static long timeOf(String name) {
        try {
            return Long.parseLong(name.substring(0, name.length() - VERSION.length()));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return -1;
        }
    }
}
