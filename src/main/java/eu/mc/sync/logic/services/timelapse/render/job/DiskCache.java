/*
 * Keeps produced files in one directory, one file per key, under a byte cap supplied from outside.
 * put writes into a unique temp file without holding the lock, then under the lock moves it into
 * place, stamps it as newest and evicts older entries. get, deleteStartingWith, sweepUnfinished
 * and eviction all run under the instance lock. Recency is stored in the files' modification
 * times, so ordering survives a restart.
 */
package eu.mc.sync.logic.services.timelapse.render.job;

import java.io.File;

/**
 * A directory of produced files under a byte budget, evicting the least recently used ones once it is
 * exceeded.
 *
 * <p>Writes are atomic: the content is produced into a temp file inside the cache directory and moved into
 * place only once fully written, so a {@link #get} never observes a half-written file — and a producer that
 * fails mid-write leaves no truncated artifact behind.
 *
 * <p>Thread-safe: lookups and evictions are serialized; the potentially slow production runs outside the
 * lock.
 */
final class DiskCache {

    /**
     * Produces a cache entry. The producer streams to the output it is given; if it throws, the partial file
     * is removed by {@link #put}.
     */
    @FunctionalInterface
    public interface Content {
        void write(java.io.OutputStream out) throws java.io.IOException;
    }

    private final java.io.File folder;
    /**
     * Read on every eviction, so a changed budget applies from the next put.
     */
    private final java.util.function.LongSupplier capBytes;

    public DiskCache(java.io.File folder, java.util.function.LongSupplier capBytes) {
        this.folder = folder;
        this.capBytes = capBytes;
    }

    /**
     * The cached file for {@code key}, or {@code null} if absent. A hit refreshes the entry's recency so the
     * eviction order stays least-recently-used.
     */
    public synchronized java.io.File get(String key) {
        java.io.File file = new java.io.File(folder, key);
        // Only a regular file counts as a hit; a directory under the key name is treated as
        // absent.
        if (!file.isFile()) return null;
        // Recency must strictly advance even when two hits land in one timestamp tick.
        file.setLastModified(Math.max(System.currentTimeMillis(), file.lastModified() + 1));
        return file;
    }

    /**
     * Stores the content under {@code key} and returns the stored file, then evicts least-recently-used
     * entries while the cache exceeds its budget. The content is written to a temp file and moved into
     * place; a failure while producing leaves no artifact and no entry.
     */
    public File put(String key, Content content) throws java.io.IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new java.io.IOException("Could not create " + folder);
        }
        // The temp file lies in the cache folder and ends in .tmp. files() therefore never counts
        // or evicts an unfinished write, sweepUnfinished can find leftovers, and the move never
        // leaves the folder.
        java.io.File temp = java.io.File.createTempFile("put-", ".tmp", folder);
        try (java.io.OutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(temp))) {
            content.write(out);
        } catch (java.io.IOException | RuntimeException e) {
            temp.delete();
            throw e;
        }
        // The lock is taken only after the slow write, so other lookups proceed while content is
        // produced.
        synchronized (this) {
            java.io.File file = new java.io.File(folder, key);
            JobStore.move(temp, file);
            file.setLastModified(System.currentTimeMillis());
            evict(file);
            return file;
        }
    }

    /** Deletes every entry whose key starts with {@code prefix}, returning how many were deleted. */
    public synchronized int deleteStartingWith(String prefix) {
        // Only file names are matched. A null listing (missing or unreadable folder) yields zero.
        java.io.File[] matching = folder.listFiles((dir, name) -> name.startsWith(prefix));
        int deleted = 0;
        if (matching != null) {
            for (java.io.File file : matching) if (file.delete()) deleted++;
        }
        return deleted;
    }

    /** Removes stray {@code .tmp} files — the remains of producers that were interrupted mid-write. */
    public synchronized void sweepUnfinished() {
        java.io.File[] unfinished = folder.listFiles((dir, name) -> name.endsWith(".tmp"));
        if (unfinished != null) for (java.io.File file : unfinished) file.delete();
    }

    /** Evicts least-recently-used entries until the total size is within the budget; never the just-written one. */
    private void evict(java.io.File keep) {
        java.io.File[] files = files();
        // Sorting oldest modification time first makes the loop remove the least recently used
        // entries first.
        java.util.Arrays.sort(files, java.util.Comparator.comparingLong(java.io.File::lastModified));
        long total = 0;
        for (java.io.File file : files) total += file.length();
        long cap = capBytes.getAsLong();
        // Example: cap 10 with A(4 bytes, oldest), B(4) and the new C(4), total 12. Deleting A
        // leaves 8, and the loop stops. An entry that alone exceeds the cap is kept.
        for (int i = 0; i < files.length && total > cap; i++) {
            long length = files[i].length();
            // The length is read before deleting. A failed delete leaves the total unchanged, so
            // the loop moves on to the next entry.
            if (!files[i].equals(keep) && files[i].delete()) {
                total -= length;
            }
        }
    }

    private java.io.File[] files() {
        java.io.File[] files = folder.listFiles((dir, name) -> !name.endsWith(".tmp"));
        return files == null ? new java.io.File[0] : files;
    }
}
