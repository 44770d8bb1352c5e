/*
 * The .mctb file: one snapshot made self-contained, so that a render worker in another process
 * can read it without the area's store. The store writes it (SnapshotFiles.bundle gathers the
 * parts) and the renderer opens it as a world: version-1 snapshots are decoded at once, version-2
 * ones through BundleIndex and LazySnapshotWorld, which read the sections only when asked.
 *
 * Layout, numbers big-endian:
 *   "MCTB" · format(u8) = 1 · time(i64) · kind(u8)
 *   kind 1: length(i32) · the whole version-1 .mcts file
 *   kind 2: length(i32) · the version-2 manifest file
 *           · states: count(i32) · count × (u16 length + UTF-8)   (the area dictionary)
 *           · biomes: the same
 *           · records: count(i32) · count × (hash high(i64) · hash low(i64) · length(i32) · body)
 * A record body is a section as the section pack stores it (deflated), at most 1 MiB. The
 * dictionary ids the sections hold are positions in the two name lists.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A snapshot with everything it needs, ready to be written as a {@code .mctb} file.
 */
public final class SnapshotBundle {

    private static final byte[] MAGIC = {'M', 'C', 'T', 'B'};
    private static final int FORMAT = 1;
    private static final int KIND_VERSION1 = 1;
    private static final int KIND_VERSION2 = 2;
    /** Ceiling on the embedded file, the name lists and the record count, to refuse a damaged header early. */
    private static final int MAX_FILE = 256 * 1024 * 1024;
    private static final int MAX_COUNT = 16 * 1024 * 1024;

    /** What precedes the names: the time and either the version-1 file or the version-2 manifest. */
    record Header(long time, byte[] version1, byte[] manifest) {
    }

    private final long time;
    private final byte[] version1;
    private final byte[] manifest;
    private final List<String> states;
    private final List<String> biomes;
    private final Map<SectionHash, byte[]> sections;

    private SnapshotBundle(long time, byte[] version1, byte[] manifest, List<String> states, List<String> biomes,
            Map<SectionHash, byte[]> sections) {
        this.time = time;
        this.version1 = version1;
        this.manifest = manifest;
        this.states = states;
        this.biomes = biomes;
        this.sections = sections;
    }

    /** A version-1 snapshot: its whole .mcts file, dated at time (repeats share an older file). */
    static SnapshotBundle version1(long time, byte[] mctsFile) {
        return new SnapshotBundle(time, mctsFile, null, null, null, null);
    }

    /**
     * A version-2 snapshot: its manifest file, the area's state and biome names, and every section
     * the manifest names in deflated form, by hash.
     */
    static SnapshotBundle version2(long time, byte[] manifestFile, List<String> states, List<String> biomes,
            Map<SectionHash, byte[]> zlibSections) {
        return new SnapshotBundle(time, null, manifestFile, states, biomes, zlibSections);
    }

    /** Writes the bundle file, replacing what was there. */
    void write(Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path), 65536))) {
            out.write(MAGIC);
            out.writeByte(FORMAT);
            out.writeLong(time);
            out.writeByte(version1 != null ? KIND_VERSION1 : KIND_VERSION2);
            byte[] file = version1 != null ? version1 : manifest;
            out.writeInt(file.length);
            out.write(file);
            if (version1 != null) {
                return;
            }
            writeNames(out, states);
            writeNames(out, biomes);
            out.writeInt(sections.size());
            for (Map.Entry<SectionHash, byte[]> section : sections.entrySet()) {
                out.writeLong(section.getKey().high());
                out.writeLong(section.getKey().low());
                out.writeInt(section.getValue().length);
                out.write(section.getValue());
            }
        }
    }

    /** Reads the header; the stream then stands at the state names of a version-2 bundle. */
    static Header header(DataInputStream in) throws IOException {
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (magic[0] != MAGIC[0] || magic[1] != MAGIC[1] || magic[2] != MAGIC[2] || magic[3] != MAGIC[3]) {
            throw new IOException("not a snapshot bundle");
        }
        int format = in.readUnsignedByte();
        if (format != FORMAT) {
            throw new IOException("unknown snapshot bundle format " + format);
        }
        long time = in.readLong();
        int kind = in.readUnsignedByte();
        if (kind != KIND_VERSION1 && kind != KIND_VERSION2) {
            throw new IOException("damaged bundle: kind " + kind);
        }
        int length = in.readInt();
        if (length < 0 || length > MAX_FILE) {
            throw new IOException("damaged bundle: file length " + length);
        }
        byte[] file = in.readNBytes(length);
        if (file.length != length) {
            throw new IOException("damaged bundle: cut short");
        }
        return kind == KIND_VERSION1 ? new Header(time, file, null) : new Header(time, null, file);
    }

    /** Reads one name list. */
    static List<String> names(DataInputStream in) throws IOException {
        int count = count(in);
        List<String> names = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            names.add(SnapshotFile.readUtf(in));
        }
        return names;
    }

    /** Reads a count, refusing a negative or implausible one. */
    static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > MAX_COUNT) {
            throw new IOException("damaged bundle: count " + count);
        }
        return count;
    }

    private static void writeNames(DataOutputStream out, List<String> names) throws IOException {
        out.writeInt(names.size());
        for (String name : names) {
            SnapshotFile.writeUtf(out, name);
        }
    }

    /**
     * Opens a bundle file as a world. A version-1 snapshot is decoded into memory right away and the
     * file let go; a version-2 one stays open and is read on demand until the world is closed. With
     * deleteOnClose the file is deleted once it is no longer needed, or when it cannot be opened.
     */
    public static RenderWorld open(Path path, boolean deleteOnClose) throws IOException {
        BundleIndex index = BundleIndex.open(path, deleteOnClose);
        if (index.version1() == null) {
            return LazySnapshotWorld.open(index);
        }
        try {
            return SnapshotWorld.of(SnapshotFile.decode(new ByteArrayInputStream(index.version1())).at(index.time()));
        } finally {
            index.close();
        }
    }
}
