/*
 * Cuts a snapshot's flat block list into 16x16x16 sections, the unit the version-2 files store
 * and the snapshot worlds read. Each section lists its blocks by 12-bit local position in
 * ascending order with their palette indexes, and takes the biome and light extras the snapshot's
 * details hold for its key. Sections that have extras but no blocks are kept too: they carry the
 * light and biomes next to the drawn blocks.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot as sections: the palette its states index, the biome names its biome cells index
 * (minus one) and the sections by Section.key.
 */
record Sections(List<String> palette, List<String> biomes, Map<Long, Section> sections) {

    static Sections of(Snapshot snapshot) {
        Box box = snapshot.box();
        // Each block becomes one long, local position high and palette index low, so sorting a
        // section's longs orders its blocks by position.
        Map<Long, long[]> cut = new HashMap<>();
        Map<Long, Integer> counts = new HashMap<>();
        for (int i = 0; i < snapshot.blockCount(); i++) {
            int x = box.minX() + snapshot.dx(i);
            int y = box.minY() + snapshot.dy(i);
            int z = box.minZ() + snapshot.dz(i);
            long key = Section.keyOf(x, y, z);
            int count = counts.getOrDefault(key, 0);
            long[] blocks = cut.get(key);
            if (blocks == null || blocks.length == count) {
                blocks = blocks == null ? new long[16] : Arrays.copyOf(blocks, count * 2);
                cut.put(key, blocks);
            }
            blocks[count] = (long) Section.local(x, y, z) << 32 | snapshot.state(i);
            counts.put(key, count + 1);
        }
        Map<Long, SnapshotDetails.Extra> extras = snapshot.details().sections();
        Map<Long, Section> sections = new HashMap<>();
        for (Map.Entry<Long, long[]> entry : cut.entrySet()) {
            int count = counts.get(entry.getKey());
            long[] sorted = Arrays.copyOf(entry.getValue(), count);
            Arrays.sort(sorted);
            short[] positions = new short[count];
            int[] states = new int[count];
            for (int i = 0; i < count; i++) {
                positions[i] = (short) (sorted[i] >>> 32);
                states[i] = (int) sorted[i];
            }
            sections.put(entry.getKey(), section(positions, states, extras.get(entry.getKey())));
        }
        for (Map.Entry<Long, SnapshotDetails.Extra> extra : extras.entrySet()) {
            sections.putIfAbsent(extra.getKey(), section(Section.NO_POSITIONS, Section.NO_STATES, extra.getValue()));
        }
        return new Sections(snapshot.palette(), snapshot.details().biomes(), sections);
    }

    private static Section section(short[] positions, int[] states, SnapshotDetails.Extra extra) {
        return extra == null
                ? new Section(positions, states, null, null, Section.NO_POSITIONS, Section.NO_LIGHT)
                : new Section(positions, states, extra.biomes(), extra.skyFrom(), extra.lightAt(), extra.light());
    }
}
