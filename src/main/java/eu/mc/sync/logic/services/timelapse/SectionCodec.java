/*
 * Writes one section as a run of varints and reads it back: a sparse list of block positions with
 * states, an optional 64-entry biome grid, and optional light data. Far-terrain windows get the
 * same treatment cell by cell. Writing rewrites each local state or biome index through plain int
 * arrays, while reading sends every stored number through an Ids. Names is such an Ids: a meet
 * pass over stored sections gathers the numbers into palettes in first-met order, and frozen then
 * turns what was met into fixed tables that refuse anything else. Both directions must keep the
 * same field order, or every later field is misread.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Lays one section out as bytes, and reads it back, remapping the stored numbers through given tables. */
final class SectionCodec {

    private SectionCodec() {
    }

    /** The byte image one section is stored as, its state and biome numbers rewritten through the given arrays. */
    static byte[] encode(Section section, int[] stateIds, int[] biomeIds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Positions are written as gaps, each being its distance from the previous one minus
            // one, starting from -1, so positions 3, 4 and 10 become 3, 0 and 5. The gaps stay
            // non-negative only while positions ascend strictly, which the running sum in
            // position() assumes when reading back.
            SnapshotFile.writeVarint(out, section.blocks().length);
            int previous = -1;
            for (int i = 0; i < section.blocks().length; i++) {
                int position = section.blocks()[i] & 0xFFFF;
                SnapshotFile.writeVarint(out, position - previous - 1);
                // The section holds indexes into the caller's palette, and stateIds turns each one
                // into the number that is stored.
                SnapshotFile.writeVarint(out, stateIds[section.states()[i]]);
                previous = position;
            }
            // A flag byte tells the reader whether the 64 biome entries follow, since a section
            // may have none.
            out.writeBoolean(section.biomes() != null);
            if (section.biomes() != null) {
                for (short biome : section.biomes()) {
                    // Zero is written as zero; any other entry b is looked up at b - 1 and stored
                    // one higher, so entry 3 becomes biomeIds[2] + 1 and a real number never comes
                    // out as zero.
                    SnapshotFile.writeVarint(out, biome == 0 ? 0 : biomeIds[biome - 1] + 1);
                }
            }
            // Light is optional as a whole: when present, the 256 bytes of skyFrom come first,
            // then the lit positions, gap-coded like the blocks, each followed by one light byte.
            out.writeBoolean(section.skyFrom() != null);
            if (section.skyFrom() != null) {
                out.write(section.skyFrom());
                SnapshotFile.writeVarint(out, section.lightAt().length);
                previous = -1;
                for (int i = 0; i < section.lightAt().length; i++) {
                    int position = section.lightAt()[i] & 0xFFFF;
                    SnapshotFile.writeVarint(out, position - previous - 1);
                    out.writeByte(section.light()[i]);
                    previous = position;
                }
            }
            out.flush();
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail, so the checked exception is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads a section back out of its stored bytes, mapping the numbers through the given ids. */
    static Section decode(byte[] bytes, Ids ids) throws IOException {
        return decode(bytes, bytes.length, ids);
    }

    /** Reads a section back out of the first {@code length} bytes, so a shared buffer needs no copy to cut it from. */
    static Section decode(byte[] bytes, int length, Ids ids) throws IOException {
        // The stream is bounded to length, so bytes past it in a reused buffer are never read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes, 0, length));
        // A block count above 4096, the number of positions a section has room for, is refused
        // before any array is sized from it.
        int count = count(in, 4096);
        short[] positions = new short[count];
        int[] states = new int[count];
        int position = -1;
        for (int i = 0; i < count; i++) {
            // Each position is the previous one plus one plus the stored gap, the inverse of the
            // encoder's arithmetic, and is checked to stay below 4096.
            position = position(in, position);
            positions[i] = (short) position;
            states[i] = ids.state(SnapshotFile.readVarint(in));
        }
        short[] biomes = null;
        if (in.readBoolean()) {
            biomes = new short[64];
            for (int i = 0; i < biomes.length; i++) {
                int biome = SnapshotFile.readVarint(in);
                // Stored zero stays zero; any other number n is mapped through ids.biome(n - 1)
                // and raised by one again, mirroring encode.
                biomes[i] = (short) (biome == 0 ? 0 : ids.biome(biome - 1) + 1);
            }
        }
        byte[] skyFrom = null;
        // Without light data the section gets the shared empty arrays rather than null, while
        // skyFrom stays null to mark the absence, just as encode tests it.
        short[] lightAt = Section.NO_POSITIONS;
        byte[] light = Section.NO_LIGHT;
        if (in.readBoolean()) {
            skyFrom = new byte[256];
            // The 256-byte skyFrom is read whole; a stream that ends early throws EOFException
            // rather than leaving part of it unset.
            in.readFully(skyFrom);
            int lit = count(in, 4096);
            lightAt = new short[lit];
            light = new byte[lit];
            position = -1;
            for (int i = 0; i < lit; i++) {
                position = position(in, position);
                lightAt[i] = (short) position;
                light[i] = in.readByte();
            }
        }
        return new Section(positions, states, biomes, skyFrom, lightAt, light);
    }

    /** Gathers a section's numbers into the given names in running order, reproducing nothing of the section itself. */
    static int meet(byte[] bytes, Names names) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int count = count(in, 4096);
        for (int i = 0; i < count; i++) {
            // Only the numbers matter here: each block's gap is read and dropped, and its state
            // number goes to names so it joins the palette.
            SnapshotFile.readVarint(in);
            names.state(SnapshotFile.readVarint(in));
        }
        if (in.readBoolean()) {
            for (int i = 0; i < 64; i++) {
                int biome = SnapshotFile.readVarint(in);
                if (biome != 0) {
                    names.biome(biome - 1);
                }
            }
        }
        // Light data is left unread, since it holds no dictionary numbers; the return is the block
        // count.
        return count;
    }

    /** The byte image one far-terrain window is stored as, its numbers rewritten through the given arrays. */
    static byte[] encodeFar(FarTerrain far, int[] stateIds, int[] biomeIds) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Coordinates and per-cell heights may be negative, so they pass through zigzag before
            // becoming varints; step, width and depth are written as they are.
            SnapshotFile.writeVarint(out, zigzag(far.minX()));
            SnapshotFile.writeVarint(out, zigzag(far.minZ()));
            SnapshotFile.writeVarint(out, far.step());
            SnapshotFile.writeVarint(out, far.width());
            SnapshotFile.writeVarint(out, far.depth());
            // Cells are written in index order, four varints each; a negative state or biome is
            // stored as zero, and any other index as its mapped number plus one.
            for (int cell = 0; cell < far.width() * far.depth(); cell++) {
                SnapshotFile.writeVarint(out, zigzag(far.top()[cell]));
                SnapshotFile.writeVarint(out, far.state()[cell] < 0 ? 0 : stateIds[far.state()[cell]] + 1);
                SnapshotFile.writeVarint(out, zigzag(far.water()[cell]));
                SnapshotFile.writeVarint(out, far.biome()[cell] < 0 ? 0 : biomeIds[far.biome()[cell]] + 1);
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads a far-terrain window back out of its stored bytes, mapping the numbers through the given ids. */
    static FarTerrain decodeFar(byte[] bytes, Ids ids) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int minX = unzigzag(SnapshotFile.readVarint(in));
        int minZ = unzigzag(SnapshotFile.readVarint(in));
        int step = SnapshotFile.readVarint(in);
        // Width and depth are each capped at 4096 before their product sizes four arrays, which
        // still allows up to 16,777,216 cells.
        int width = count(in, 4096);
        int depth = count(in, 4096);
        int cells = width * depth;
        int[] top = new int[cells];
        int[] state = new int[cells];
        int[] water = new int[cells];
        int[] biome = new int[cells];
        for (int cell = 0; cell < cells; cell++) {
            top[cell] = unzigzag(SnapshotFile.readVarint(in));
            int id = SnapshotFile.readVarint(in);
            // Zero comes back as -1; any other number n is mapped through ids.state(n - 1),
            // undoing the shift of one added in encodeFar.
            state[cell] = id == 0 ? -1 : ids.state(id - 1);
            water[cell] = unzigzag(SnapshotFile.readVarint(in));
            int biomeId = SnapshotFile.readVarint(in);
            biome[cell] = biomeId == 0 ? -1 : ids.biome(biomeId - 1);
        }
        return new FarTerrain(minX, minZ, step, width, depth, top, state, water, biome);
    }

    // ============= the numbers of the stored array =============

    /** Maps the numbers a section stores to the numbers its reader uses. */
    interface Ids {
        /** The index for a stored state number. */
        int state(int id) throws IOException;

        /** The index for a stored biome number. */
        int biome(int id) throws IOException;
    }

    /** The dictionary numbers met, gathered into palettes in the order they were first met. */
    static final class Names implements Ids {
        /**
         * The full dictionaries that stored numbers index into; this class only reads their
         * entries and sizes.
         */
        private final List<String> dictionaryStates;
        private final List<String> dictionaryBiomes;
        /**
         * The palettes being built: each dictionary entry is appended the first time its number is
         * met, so its index here is its order of first meeting.
         */
        private final List<String> palette = new ArrayList<>();
        private final List<String> biomes = new ArrayList<>();
        /**
         * Stored number to palette index, so a number met again returns the index it got the first
         * time.
         */
        private final Map<Integer, Integer> stateIndex = new HashMap<>();
        private final Map<Integer, Integer> biomeIndex = new HashMap<>();

        Names(List<String> states, List<String> biomes) {
            this.dictionaryStates = states;
            this.dictionaryBiomes = biomes;
        }

        @Override
        public int state(int id) throws IOException {
            return index(id, dictionaryStates, stateIndex, palette);
        }

        @Override
        public int biome(int id) throws IOException {
            return index(id, dictionaryBiomes, biomeIndex, biomes);
        }

        /**
         * The numbers met so far, settled into lookup tables; a number that was not met is refused rather than
         * added.
         */
        Ids frozen() {
            // The tables are filled at this call, so numbers met through this Names afterwards are
            // not known to the returned Ids.
            int[] states = table(stateIndex, dictionaryStates.size());
            int[] biomeTable = table(biomeIndex, dictionaryBiomes.size());
            return new Ids() {
                @Override
                public int state(int id) throws IOException {
                    return lookUp(states, id);
                }

                @Override
                public int biome(int id) throws IOException {
                    return lookUp(biomeTable, id);
                }
            };
        }

        private static int[] table(Map<Integer, Integer> indexes, int size) {
            int[] table = new int[size];
            // Every slot starts at -1, meaning not met, and the met numbers overwrite theirs; a
            // table of dictionary size holds every number index accepted.
            Arrays.fill(table, -1);
            indexes.forEach((id, index) -> table[id] = index);
            return table;
        }

        private static int lookUp(int[] table, int id) throws IOException {
            // Numbers outside the table, negative ones included, are treated like unmet ones and
            // refused.
            int index = id >= 0 && id < table.length ? table[id] : -1;
            if (index < 0) {
                throw new IOException("number " + id + " not met in the snapshot");
            }
            return index;
        }

        private static int index(int id, List<String> names, Map<Integer, Integer> indexes, List<String> into)
                throws IOException {
            Integer index = indexes.get(id);
            // On a first meeting the number must lie inside the dictionary, and then it gets the
            // next palette index. For example, meeting 17, then 5, then 17 again gives 0, 1 and 0,
            // and the palette holds the names at 17 and 5.
            if (index == null) {
                if (id >= names.size()) {
                    throw new IOException("number " + id + " not in the dictionary");
                }
                index = into.size();
                into.add(names.get(id));
                indexes.put(id, index);
            }
            return index;
        }

        List<String> palette() {
            // Returns the list that state() keeps appending to, not a copy.
            return palette;
        }

        List<String> biomes() {
            return biomes;
        }
    }

    // ============= the byte-level reading =============

    static int zigzag(int value) {
        // Maps signed to unsigned so small magnitudes stay short as varints: 0 becomes 0, -1
        // becomes 1, 1 becomes 2, -2 becomes 3.
        return (value << 1) ^ (value >> 31);
    }

    static int unzigzag(int value) {
        // Undoes zigzag; for example 3 becomes 1 ^ -1, which is -2.
        return (value >>> 1) ^ -(value & 1);
    }

    private static int position(DataInputStream in, int previous) throws IOException {
        int position = previous + 1 + SnapshotFile.readVarint(in);
        // Only the upper bound needs checking, because the gap coding always lands above the
        // previous position.
        if (position > 4095) {
            throw new IOException("position outside its section");
        }
        return position;
    }

    private static int count(DataInputStream in, int max) throws IOException {
        int count = SnapshotFile.readVarint(in);
        // Guards the array sizes built from this count against damaged bytes.
        if (count > max) {
            throw new IOException("implausible count " + count);
        }
        return count;
    }
}
