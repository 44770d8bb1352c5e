/*
 * Stand-in for the Minecraft server's chunk storage: writes a world's chunks as region files
 * (r.X.Z.mca under <world>/region) the way the game stores them, so the plug-in's region readers
 * have real files to read. Each chunk is a tag tree (DataVersion, Status minecraft:full, xPos, zPos,
 * InhabitedTime, sections with a block palette and packed block indexes, and plains biomes),
 * zlib-compressed into whole 4096-byte sectors behind the region's location and timestamp tables.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

final class RegionWriter {

    /** Newer than the last data version the plug-in skips (4671). */
    static final int DATA_VERSION = 4700;

    private static final int SECTOR = 4096;

    private RegionWriter() {
    }

    /** The block state of each cell of one chunk column: {@code blocks.state(x, y, z)} with x, z in 0..15. */
    interface Column {
        String state(int x, int y, int z);
    }

    /**
     * Writes the given chunks into the region files under {@code regionFolder}, keeping chunks
     * already stored there that are not given. {@code inhabited} holds the ticks players spent in
     * each chunk by the same key (none for a chunk not in it).
     */
    static void write(File regionFolder, Map<Long, Column> chunks, Map<Long, Long> inhabited, int minY, int maxY)
            throws IOException {
        Files.createDirectories(regionFolder.toPath());
        Map<Long, Map<Integer, byte[]>> byRegion = new TreeMap<>();
        for (Map.Entry<Long, Column> chunk : chunks.entrySet()) {
            int cx = (int) (chunk.getKey() >> 32);
            int cz = (int) (long) chunk.getKey();
            long region = ((long) (cx >> 5) << 32) | ((cz >> 5) & 0xFFFFFFFFL);
            byRegion.computeIfAbsent(region, k -> new HashMap<>())
                .put((cx & 31) + (cz & 31) * 32, zlib(chunkTags(cx, cz, chunk.getValue(),
                        inhabited.getOrDefault(chunk.getKey(), 0L), minY, maxY)));
        }
        // Every chunk written, including those kept from an older file, gets this one save time in
        // the timestamp table, where the game keeps each chunk's own time.
        int now = (int) (System.currentTimeMillis() / 1000);
        for (Map.Entry<Long, Map<Integer, byte[]>> region : byRegion.entrySet()) {
            int rx = (int) (region.getKey() >> 32);
            int rz = (int) (long) region.getKey();
            File file = new File(regionFolder, "r." + rx + "." + rz + ".mca");
            Map<Integer, byte[]> stored = read(file);
            stored.putAll(region.getValue());
            writeRegion(file, stored, now);
        }
    }

    /** The compressed records already in a region file, by index. */
    private static Map<Integer, byte[]> read(File file) throws IOException {
        Map<Integer, byte[]> records = new HashMap<>();
        if (!file.isFile()) {
            return records;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (int index = 0; index < 1024; index++) {
                in.seek(4L * index);
                int location = in.readInt();
                if (location == 0) {
                    continue;
                }
                in.seek((long) (location >>> 8) * SECTOR);
                byte[] record = new byte[in.readInt() - 1];
                // The compression byte is skipped and every kept record is written back as zlib
                // (type 2), where the game also knows GZip, uncompressed and LZ4 records.
                in.readByte();
                in.readFully(record);
                records.put(index, record);
            }
        }
        return records;
    }

    private static void writeRegion(File file, Map<Integer, byte[]> records, int savedAt) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] locations = new int[1024];
        int sector = 2;
        for (Map.Entry<Integer, byte[]> record : new TreeMap<>(records).entrySet()) {
            byte[] bytes = record.getValue();
            int sectors = (bytes.length + 5 + SECTOR - 1) / SECTOR;
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(bytes.length + 1);
            out.writeByte(2);
            out.write(bytes);
            out.write(new byte[sectors * SECTOR - bytes.length - 5]);
            // The sector count goes into the low 8 bits with no limit; the game stores a chunk
            // needing more than 255 sectors in a separate .mcc file and marks it external in the
            // header byte, which neither this writer nor read handles.
            locations[record.getKey()] = sector << 8 | sectors;
            sector += sectors;
        }
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(whole);
        for (int location : locations) {
            out.writeInt(location);
        }
        for (int location : locations) {
            out.writeInt(location == 0 ? 0 : savedAt);
        }
        body.writeTo(out);
        File part = new File(file.getPath() + ".tmp");
        Files.write(part.toPath(), whole.toByteArray());
        Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static Map<String, Object> chunkTags(int cx, int cz, Column column, long inhabitedTime, int minY, int maxY) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", DATA_VERSION);
        root.put("xPos", cx);
        root.put("zPos", cz);
        root.put("yPos", minY >> 4);
        root.put("Status", "minecraft:full");
        // LastUpdate is always 0, where the game stores the world time of the chunk's last save.
        root.put("LastUpdate", 0L);
        root.put("InhabitedTime", inhabitedTime);
        List<Object> sections = new ArrayList<>();
        for (int sy = minY >> 4; sy <= (maxY - 1) >> 4; sy++) {
            sections.add(section(column, sy));
        }
        root.put("sections", sections);
        // Block entities are always empty, and the tree has no Heightmaps, structures or tick
        // lists, all of which the game writes for a full chunk.
        root.put("block_entities", new ArrayList<>());
        return root;
    }

    private static Map<String, Object> section(Column column, int sy) {
        List<String> palette = new ArrayList<>();
        Map<String, Integer> indexes = new HashMap<>();
        int[] cells = new int[4096];
        for (int cell = 0; cell < 4096; cell++) {
            String state = column.state(cell & 15, (sy << 4) + (cell >> 8), (cell >> 4) & 15);
            cells[cell] = indexes.computeIfAbsent(state, s -> {
                palette.add(s);
                return palette.size() - 1;
            });
        }
        Map<String, Object> states = new LinkedHashMap<>();
        List<Object> entries = new ArrayList<>();
        for (String state : palette) {
            entries.add(paletteEntry(state));
        }
        states.put("palette", entries);
        if (palette.size() > 1) {
            // At least 4 bits an index; indexes never span two longs.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            int perLong = 64 / bits;
            long[] data = new long[(4096 + perLong - 1) / perLong];
            for (int cell = 0; cell < 4096; cell++) {
                data[cell / perLong] |= (long) cells[cell] << ((cell % perLong) * bits);
            }
            states.put("data", data);
        }
        Map<String, Object> biomes = new LinkedHashMap<>();
        biomes.put("palette", new ArrayList<>(List.of("minecraft:plains")));
        Map<String, Object> section = new LinkedHashMap<>();
        section.put("Y", (byte) sy);
        section.put("block_states", states);
        section.put("biomes", biomes);
        return section;
    }

    /** "minecraft:oak_log[axis=y]" becomes {Name: minecraft:oak_log, Properties: {axis: y}}. */
    private static Map<String, Object> paletteEntry(String state) {
        Map<String, Object> entry = new LinkedHashMap<>();
        int open = state.indexOf('[');
        entry.put("Name", open < 0 ? state : state.substring(0, open));
        if (open >= 0 && state.endsWith("]")) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (String pair : state.substring(open + 1, state.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
            entry.put("Properties", properties);
        }
        return entry;
    }

    private static byte[] zlib(Map<String, Object> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("");
            compound(out, root);
        }
        return bytes.toByteArray();
    }

    private static void compound(DataOutputStream out, Map<?, ?> tags) throws IOException {
        for (Map.Entry<?, ?> tag : tags.entrySet()) {
            out.writeByte(type(tag.getValue()));
            out.writeUTF((String) tag.getKey());
            value(out, tag.getValue());
        }
        out.writeByte(0);
    }

    private static int type(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof String) return 8;
        if (value instanceof List) return 9;
        if (value instanceof Map) return 10;
        if (value instanceof long[]) return 12;
        throw new IllegalArgumentException("no tag type for " + value);
    }

    private static void value(DataOutputStream out, Object value) throws IOException {
        switch (type(value)) {
            case 1 -> out.writeByte((Byte) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                List<?> list = (List<?>) value;
                out.writeByte(list.isEmpty() ? 0 : type(list.get(0)));
                out.writeInt(list.size());
                for (Object element : list) {
                    value(out, element);
                }
            }
            case 10 -> compound(out, (Map<?, ?>) value);
            default -> {
                long[] longs = (long[]) value;
                out.writeInt(longs.length);
                for (long l : longs) {
                    out.writeLong(l);
                }
            }
        }
    }
}
