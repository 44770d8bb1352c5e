/*
 * Keeps compressed section records in one append-only file: five magic bytes, then records each
 * made of a 16-byte hash, a 4-byte length and the deflated body. Opening walks the records once to
 * map each hash to a Slot, cutting off a torn tail. putAll flushes the dictionary, then appends
 * only unknown records with one write and a sync, and get seeks to one record and inflates it.
 * Reference counts come from retain and release, and only after markCounted can deadBytes,
 * wantsCompaction and compact judge which records to drop.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The section bank of a portable area: content-addressed records, each stored once however many generations share
 * it.
 *
 * <p>
 * The sections never sit in memory: an index of where each record lies is built by one walk through the records at
 * open; a lookup is one seek and read; a write appends records and syncs.
 */
final class SectionPack {

    static final String FILE = "sections.pack";
    private static final byte[] MAGIC = {'M', 'C', 'T', 'P', 1};
    /**
     * The bytes before each record's body: two longs of hash and one int of length.
     */
    private static final int HEADER = 20;
    /** A record claiming more than this is taken for a torn tail or damage. */
    static final int MAX_RECORD = 1 << 20;
    /** The least dead space worth rewriting the file for. */
    static final long COMPACT_MIN_DEAD = 1 << 20;

    /** Where one record lies: after its hash and length, at this offset, this long. */
    private static final class Slot {
        long offset;
        final int length;
        /** The generations that name it; zero once no generation does, which is what a rewrite throws away. */
        int references;

        Slot(long offset, int length) {
            this.offset = offset;
            this.length = length;
        }
    }

    /** Turns the first bytes of a shared buffer into a result. */
    @FunctionalInterface
    interface Reader<T> {
        T read(byte[] bytes, int length) throws IOException;
    }

    private final File folder;
    private final File file;
    private final AreaDictionary dictionary;
    private final Map<SectionHash, Slot> slots = new HashMap<>();
    private long length;
    /**
     * Stays false until markCounted, and every compaction decision waits on it, since with
     * uncounted references every record would look dead.
     */
    private boolean counted;

    private SectionPack(File folder, AreaDictionary dictionary) {
        this.folder = folder;
        this.file = new File(folder, FILE);
        this.dictionary = dictionary;
    }

    /** Opens a portable area's bank: its dictionary at once, its index by one walk through the records. */
    static SectionPack open(File folder) throws IOException {
        SectionPack pack = new SectionPack(folder, AreaDictionary.read(folder));
        pack.scan();
        return pack;
    }

    private void scan() throws IOException {
        if (!file.isFile()) {
            length = 0;
            return;
        }
        // Opened for writing because a short or torn file is truncated in place.
        try (RandomAccessFile in = new RandomAccessFile(file, "rw")) {
            long size = in.length();
            long position = MAGIC.length;
            byte[] magic = new byte[MAGIC.length];
            // A file shorter than the magic is emptied and treated as having no records.
            if (size < magic.length) {
                in.setLength(0);
                length = 0;
                return;
            }
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IOException("not a section pack");
            }
            // Each pass reads one 20-byte header, and the loop ends when fewer than 20 bytes
            // remain.
            while (position + HEADER <= size) {
                in.seek(position);
                SectionHash hash = new SectionHash(in.readLong(), in.readLong());
                int recordLength = in.readInt();
                // For example, in a 1000-byte file a header at 980 claiming 50 bytes would end at
                // 1050, so the walk stops at 980 and the file is cut there.
                if (recordLength < 0 || recordLength > MAX_RECORD || position + HEADER + recordLength > size) {
                    break; // A torn tail: cut it so the next write appends whole again.
                }
                // If a hash appears twice, the first record is kept and the later one is only
                // stepped over.
                slots.putIfAbsent(hash, new Slot(position + HEADER, recordLength));
                position += HEADER + recordLength;
            }
            if (position < size) {
                in.setLength(position);
            }
            // A file holding just the magic leaves length at 5, not 0, so only a missing or
            // emptied file gets a fresh magic on the next write.
            length = position;
        }
    }

    AreaDictionary dictionary() {
        return dictionary;
    }

    /**
     * Writes every record not already here, then syncs the bank — the dictionary's numbers before the records that
     * use them. A record already here is already right, since its key is the hash of its content.
     */
    long putAll(Map<SectionHash, byte[]> sections) throws IOException {
        // Every number must reach the file before any record that means it is written.
        dictionary.flush();

        // Compress into one buffer first, so the whole write costs a single seek — and the file is opened only when
        // there is something to write at all.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        List<SectionHash> added = new ArrayList<>();
        List<int[]> placed = new ArrayList<>(); // data offset within the buffer, data length.

        // Records go right after the magic in a new file, and otherwise after the last whole
        // record.
        long start = length == 0 ? MAGIC.length : length;
        for (Map.Entry<SectionHash, byte[]> section : sections.entrySet()) {
            if (slots.containsKey(section.getKey())) {
                continue;
            }
            byte[] deflated = deflate(section.getValue());
            DataOutputStream out = new DataOutputStream(records);
            out.writeLong(section.getKey().high());
            out.writeLong(section.getKey().low());
            out.writeInt(deflated.length);
            out.write(deflated);
            added.add(section.getKey());
            // Remembers where the body lies in the buffer, just past the header written before it;
            // bodies of 100 and 50 bytes sit at 20 and 140.
            placed.add(new int[]{records.size() - deflated.length, deflated.length});
        }

        // With nothing new, no file is touched and zero growth is reported.
        if (added.isEmpty()) {
            return 0;
        }
        folder.mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // A new bank is started from empty with its magic.
            if (length == 0) {
                out.setLength(0);
                out.write(MAGIC);
            }
            out.seek(start);
            out.write(records.toByteArray());
            // The sync comes before the index learns the new records, so no slot points at bytes
            // not yet on disk.
            out.getFD().sync();
        }
        for (int i = 0; i < added.size(); i++) {
            // New slots start with no references, so they count as dead until retain is called for
            // each.
            slots.put(added.get(i), new Slot(start + placed.get(i)[0], placed.get(i)[1]));
        }
        // The growth in file bytes includes the magic on a new file: with the two bodies above, 5
        // + 190 - 0 = 195, and the slots sit at 25 and 145.
        long grown = start + records.size() - length;
        length = start + records.size();
        return grown;
    }

    /** The bytes of one record, or a throw when the bank lacks it. */
    byte[] get(SectionHash hash) throws IOException {
        return inflate(deflated(hash));
    }

    /** The record as it lies in the file, still compressed. */
    byte[] deflated(SectionHash hash) throws IOException {
        // A hash never written, or one dropped by compaction, has no slot.
        Slot slot = slots.get(hash);
        if (slot == null) {
            throw new IOException("section not stored");
        }
        byte[] deflated = new byte[slot.length];
        // Each lookup opens the file afresh and reads only this record's bytes.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(slot.offset);
            in.readFully(deflated);
        } catch (EOFException e) {
            throw new IOException("section pack cut short", e);
        }
        return deflated;
    }

    /** Whether the references were counted, which is what makes dead space knowable. */
    boolean isCounted() {
        return counted;
    }

    void markCounted() {
        counted = true;
    }

    /** One more generation naming this record. */
    void retain(SectionHash hash) {
        Slot slot = slots.get(hash);
        if (slot != null) {
            slot.references++;
        }
    }

    /** One generation done with it; a record no generation names is a hole a compaction may close. */
    void release(SectionHash hash) {
        Slot slot = slots.get(hash);
        if (slot != null && slot.references > 0) {
            slot.references--;
        }
    }

    /** The record bytes no generation names, judged by the counted references. */
    long deadBytes() {
        // Starts from every byte after the magic and subtracts each referenced record with its
        // header; with length 195 and only the 100-byte record referenced, 190 - 120 = 70 bytes
        // are dead.
        long dead = length - (length == 0 ? 0 : MAGIC.length);
        for (Slot slot : slots.values()) {
            if (slot.references > 0) {
                dead -= HEADER + slot.length;
            }
        }
        return dead;
    }

    /** Whether wasted space justifies rewriting the whole file — a fixed floor and a share, so small archives idle. */
    boolean wantsCompaction() {
        long dead = deadBytes();
        // The dead bytes must reach 1 MiB and also at least equal the rest: 1.5 MiB dead in a 3
        // MiB file qualifies, but 1.5 MiB dead in a 4 MiB file does not.
        return counted && dead >= COMPACT_MIN_DEAD && dead >= length - dead;
    }

    /**
     * Rewrites the bank without the dead records, into a sibling renamed over the original in one atomic step. A
     * crash before the rename leaves the original whole; after, only dead space remains to be found again.
     */
    void compact() throws IOException {
        // Without counted references nothing is dropped, since every record would look dead.
        if (!counted || deadBytes() == 0) {
            return;
        }
        File next = new File(folder, FILE + ".new");
        // The living, in their current order, so the copy is one forward pass over both files.
        List<Map.Entry<SectionHash, Slot>> living = new ArrayList<>();
        for (Map.Entry<SectionHash, Slot> entry : slots.entrySet()) {
            if (entry.getValue().references > 0) {
                living.add(entry);
            }
        }
        // Sorting by offset keeps the records in their order and makes the reads move forward
        // through the old file.
        living.sort((a, b) -> Long.compare(a.getValue().offset, b.getValue().offset));
        long[] offsets = new long[living.size()];
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             RandomAccessFile out = new RandomAccessFile(next, "rw")) {
            // Drops whatever a file of that name already held.
            out.setLength(0);
            out.write(MAGIC);
            long position = MAGIC.length;
            for (int i = 0; i < living.size(); i++) {
                Slot slot = living.get(i).getValue();
                byte[] bytes = new byte[slot.length];
                in.seek(slot.offset);
                in.readFully(bytes);
                out.writeLong(living.get(i).getKey().high());
                out.writeLong(living.get(i).getKey().low());
                out.writeInt(bytes.length);
                out.write(bytes);
                // The body's new offset: its header starts at position, so the body starts 20
                // bytes on.
                offsets[i] = position + HEADER;
                position += HEADER + bytes.length;
            }
            // The copy is synced before the rename, so the file that replaces the original is
            // already on disk.
            out.getFD().sync();
            length = position;
        }
        Files.move(next.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Only the living go back into the index, keeping their Slot objects and counts with new
        // offsets; dead hashes vanish and would be written afresh by a later putAll.
        slots.clear();
        for (int i = 0; i < living.size(); i++) {
            Slot slot = living.get(i).getValue();
            slot.offset = offsets[i];
            slots.put(living.get(i).getKey(), slot);
        }
    }

    int size() {
        return slots.size();
    }

    private static byte[] deflate(byte[] bytes) {
        // A Deflater holds native memory, so end in the finally releases it even if compression
        // throws.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(bytes);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 16);
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                // Each call fills up to 4096 bytes, and looping until finished drains the whole
                // stream.
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /** The starting size of a read thread's inflate buffer; it doubles as a section needs. */
    private static final int GROW = 16 * 1024;

    /** The largest grown buffer a read thread keeps for its next inflate; larger ones are dropped after use. */
    private static final int MAX_RETAINED = 256 * 1024;

    /** One read thread's working buffers, so inflating a section mostly allocates nothing. */
    private static final class Inflating {
        final Inflater inflater = new Inflater();
        /**
         * Grows by doubling while a section inflates, and is kept between calls only up to
         * MAX_RETAINED.
         */
        byte[] out = new byte[GROW];
    }

    /**
     * One Inflater and buffer per thread, so concurrent reads never share them.
     */
    private static final ThreadLocal<Inflating> INFLATING = ThreadLocal.withInitial(Inflating::new);

    static byte[] inflate(byte[] bytes) throws IOException {
        return inflate(bytes, bytes.length);
    }

    static byte[] inflate(byte[] bytes, int length) throws IOException {
        // Copies the used part of the shared buffer, so the caller gets an array of its own.
        return inflate(bytes, length, Arrays::copyOf);
    }

    /** Inflates the first {@code length} bytes into the thread's shared buffer and hands that buffer to the reader. */
    static <T> T inflate(byte[] bytes, int length, Reader<T> reader) throws IOException {
        Inflating working = INFLATING.get();
        Inflater inflater = working.inflater;
        // Reset clears the previous call's stream so the reused inflater starts fresh.
        inflater.reset();
        try {
            inflater.setInput(bytes, 0, length);
            // The reader receives this buffer itself, so it must be done with it before the same
            // thread inflates again.
            byte[] out = working.out;
            int size = 0;
            while (!inflater.finished()) {
                if (size == out.length) {
                    // Doubling gives 16, 32, 64, 128 and 256 KiB buffers, which are kept for the
                    // next call; a 512 KiB one serves only this call.
                    out = Arrays.copyOf(out, size * 2);
                    if (out.length <= MAX_RETAINED) {
                        working.out = out; // keep grown buffers up to the cap
                    }
                }
                int count = inflater.inflate(out, size, out.length - size);
                // No output while wanting more input means the deflated record ended before its
                // stream did; a dictionary request is refused the same way.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("section cut short");
                }
                size += count;
                // Caps the inflated size at 64 MiB against a record that would otherwise keep
                // expanding.
                if (size > 64 * 1024 * 1024) {
                    throw new IOException("section too large");
                }
            }
            return reader.read(out, size);
        } catch (DataFormatException e) {
            throw new IOException("damaged section", e);
        }
    }
}
