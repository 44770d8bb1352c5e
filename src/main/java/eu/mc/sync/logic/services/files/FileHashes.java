/*
 * The content hash that read, stat, list and the optimistic write lock agree on: SHA-256 in lower
 * case hex, the same digest Downloads computes. Hashing a large file on every stat would be slow,
 * so hashes of files are kept per path and reused while the file's size and modification time are
 * unchanged; writers call forget after changing a file.
 */
package eu.mc.sync.logic.services.files;

import eu.mc.sync.rest.util.Downloads;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Content hashes, with a cache for files.
 */
public final class FileHashes {

    /** Entries kept before the cache starts over. */
    static final int CACHE_LIMIT = 4096;

    private final Map<String, Known> known = new HashMap<>();

    /** A hash together with the size and time it was taken at. */
    private record Known(long size, long modified, String hash) {
    }

    /** The hash of these bytes: 64 lower case hex digits of SHA-256. */
    public static String of(byte[] bytes) {
        return Downloads.hash(bytes, Downloads.SHA256);
    }

    /** The hash of a file's content; null when it is no regular file or cannot be read. */
    public String of(File file) {
        if (!file.isFile()) {
            return null;
        }
        String key = file.getAbsolutePath();
        long size = file.length();
        long modified = file.lastModified();
        synchronized (known) {
            Known cached = known.get(key);
            if (cached != null && cached.size == size && cached.modified == modified) {
                return cached.hash;
            }
        }
        String hash;
        try {
            // Hashed outside the lock, so one large file does not hold up the others.
            hash = Downloads.hash(file, Downloads.SHA256);
        } catch (IOException e) {
            return null;
        }
        synchronized (known) {
            if (known.size() >= CACHE_LIMIT) {
                known.clear();
            }
            known.put(key, new Known(size, modified, hash));
        }
        return hash;
    }

    /** Drops what is known about a file, after it was written, moved or deleted. */
    public void forget(File file) {
        synchronized (known) {
            known.remove(file.getAbsolutePath());
        }
    }
}
