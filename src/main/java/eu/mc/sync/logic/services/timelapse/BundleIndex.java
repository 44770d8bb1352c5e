/*
 * Opens a snapshot bundle and reads its header. It then either keeps the version1 payload and
 * closes the file at once, or decodes the manifest, the two name lists and the table of section
 * records. For each record it notes the file offset and length while skipping the record's bytes.
 * Manifest references are resolved by hash into record numbers up front, so a missing section
 * makes opening fail rather than a later read. Afterwards inflated seeks and reads the compressed
 * bytes under the object's lock and decompresses outside it, while close sets the closed flag
 * under the same lock and may delete the file.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bundle scanned once into its lookup tables, keeping the file open afterwards. Opening reads the
 * manifest, the names and the section headers; the section contents stay in the file and are read on
 * demand.
 */
final class BundleIndex implements Closeable {

    private final Path path;
    private final boolean deleteOnClose;
    private final long time;
    /**
     * Non-null only on the version1 path, where manifest, names, file and the record tables are
     * all null and far is -1.
     */
    private final byte[] version1;
    private final SnapshotManifest manifest;
    private final List<String> states;
    private final List<String> biomes;
    private final RandomAccessFile file;
    private final long[] offsets;
    private final int[] lengths;
    private final int[] area;
    private final int[] ring;
    private final int far;

    // Guarded by this: reads are serialised with closing.
    private boolean closed;

    private BundleIndex(Path path, boolean deleteOnClose, long time, byte[] version1, SnapshotManifest manifest, List<String> states, List<String> biomes, RandomAccessFile file, long[] offsets, int[] lengths, int[] area, int[] ring, int far) {
        this.path = path;
        this.deleteOnClose = deleteOnClose;
        this.time = time;
        this.version1 = version1;
        this.manifest = manifest;
        this.states = states;
        this.biomes = biomes;
        this.file = file;
        this.offsets = offsets;
        this.lengths = lengths;
        this.area = area;
        this.ring = ring;
        this.far = far;
    }

    static BundleIndex open(Path path, boolean deleteOnClose) throws IOException {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path.toFile(), "r");
            BundleIndex index = read(path, deleteOnClose, file);
            // Clearing the local hands the open file to the index so the finally block leaves it
            // open; if read throws, the local is still set, so the file is closed and deleted when
            // requested.
            file = null;
            return index;
        } finally {
            if (file != null) { // broken: don't keep the descriptor locked
                file.close();
                if (deleteOnClose) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    private static BundleIndex read(Path path, boolean deleteOnClose, RandomAccessFile file) throws IOException {
        // The counting stream tracks the file offset of every section.
        Counting counting = new Counting(new BufferedInputStream(Channels.newInputStream(file.getChannel()), 65536));
        DataInputStream in = new DataInputStream(counting);
        SnapshotBundle.Header header = SnapshotBundle.header(in);
        if (header.version1() != null) {
            // The version1 path keeps no descriptor; close then only deletes when asked to.
            file.close();
            return new BundleIndex(path, deleteOnClose, header.time(), header.version1(), null, null, null, null, null, null, null, null, -1);
        }

        SnapshotManifest manifest = SnapshotManifest.decode(new ByteArrayInputStream(header.manifest()));
        List<String> states = SnapshotBundle.names(in);
        List<String> biomes = SnapshotBundle.names(in);

        int count = SnapshotBundle.count(in);
        // Sized so the default load factor of 0.75 is not exceeded by count entries and the map
        // never rehashes while filling.
        Map<SectionHash, Integer> numbers = new HashMap<>(count * 4 / 3 + 1);
        long[] offsets = new long[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            SectionHash hash = new SectionHash(in.readLong(), in.readLong());
            int length = in.readInt();
            // More than one megabyte for a section means a broken file.
            if (length < 0 || length > SectionPack.MAX_RECORD) {
                throw new IOException("damaged bundle: length " + length);
            }
            // Taken after the hash and length are read, so the offset points at the first byte of
            // the section data.
            offsets[i] = counting.position();
            lengths[i] = length;
            // Goes through Counting.skip or read, so the position advances past the section data
            // as well.
            in.skipNBytes(length);
            // A repeated hash keeps the first record's number; the later record still occupies its
            // own slot and counts in records().
            numbers.putIfAbsent(hash, i);
        }
        SnapshotManifest.Ring ringOf = manifest.ring();
        int[] area = numbers(manifest.sections(), numbers);
        // Without a ring the ring list is empty and far is -1; any unresolvable hash throws from
        // number and makes open fail.
        int[] ring = ringOf == null ? new int[0] : numbers(ringOf.sections(), numbers);
        int far = ringOf == null || ringOf.far() == null ? -1 : number(ringOf.far(), numbers);
        return new BundleIndex(path, deleteOnClose, header.time(), null, manifest, states, biomes, file, offsets, lengths, area, ring, far);
    }

    private static int[] numbers(List<SnapshotManifest.Ref> refs, Map<SectionHash, Integer> numbers) throws IOException {
        int[] resolved = new int[refs.size()];
        for (int i = 0; i < resolved.length; i++) {
            resolved[i] = number(refs.get(i).hash(), numbers);
        }
        return resolved;
    }

    private static int number(SectionHash hash, Map<SectionHash, Integer> numbers) throws IOException {
        Integer number = numbers.get(hash);
        if (number == null) {
            throw new IOException("damaged bundle: a section of the manifest is missing");
        }
        return number;
    }

    long time() {
        return time;
    }

    byte[] version1() {
        return version1;
    }

    SnapshotManifest manifest() {
        return manifest;
    }

    List<String> states() {
        return states;
    }

    List<String> biomes() {
        return biomes;
    }

    /** How many section records the bundle carries. */
    int records() {
        return offsets.length;
    }

    /** The record numbers of the manifest's sections, in the manifest's order. */
    int[] area() {
        return area;
    }

    /** The record numbers of the ring's sections, empty when there is no ring. */
    int[] ring() {
        return ring;
    }

    /** The record number of the ring's far section, or -1 when there is none. */
    int far() {
        return far;
    }

    /** Per-thread read buffer for the compressed bytes of a section. */
    private static final ThreadLocal<byte[]> READ = ThreadLocal.withInitial(() -> new byte[8192]);

    /** The section uncompressed: one fresh byte array belonging to the caller. */
    byte[] inflated(int record) throws IOException {
        return inflated(record, Arrays::copyOf);
    }

    /**
     * Like {@link #inflated(int)}, but the uncompressed bytes are handed to the reader instead of being
     * copied.
     *
     * @param <T> what the reader produces out of the section
     */
    <T> T inflated(int record, SectionPack.Reader<T> reader) throws IOException {
        int length = lengths[record];
        byte[] deflated = READ.get();
        // Example: an 8192-byte buffer and a 20000-byte section give max(20000, 16384) = 20000
        // bytes, kept for this thread because it is at most 262144; a 300000-byte section gets a
        // buffer that is used once while the thread keeps its old one.
        if (deflated.length < length) {
            deflated = new byte[Math.max(length, deflated.length * 2)];
            if (deflated.length <= 1 << 18) {
                READ.set(deflated);
            } // a one-off large buffer is not kept
        }
        // Only the seek and the read share the file pointer and need the lock; the buffer is per
        // thread, so decompression runs unlocked and in parallel.
        synchronized (this) {
            if (closed) {
                throw new IOException("snapshot bundle closed");
            }
            file.seek(offsets[record]);
            file.readFully(deflated, 0, length);
        }
        return SectionPack.inflate(deflated, length, reader);
    }

    /** Lets the file go and deletes it too when asked to. */
    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (closed) {
                return;
            }
            // Setting the flag waits for any read in progress, since that read holds the lock;
            // reads that come later see the flag and throw.
            closed = true;
        }
        try {
            if (file != null) {
                file.close();
            }
        } finally {
            // In a finally block, so the file is deleted even when closing it throws.
            if (deleteOnClose) {
                Files.deleteIfExists(path);
            }
        }
    }

    /** Counts the read bytes so that the offsets of the sections in the file are known. */
    private static final class Counting extends FilterInputStream {

        private long position;

        Counting(InputStream in) {
            super(in);
        }

        long position() {
            return position;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                position++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            if (read > 0) {
                position += read;
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            // skip may skip fewer bytes than asked, so the position follows the returned count.
            position += skipped;
            return skipped;
        }
    }
}
