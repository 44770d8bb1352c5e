/*
 * Stores a window's sections in parallel key and value arrays with linear probing, built once from
 * a map and only read afterwards. The capacity is the smallest power of two at least twice the
 * entry count, so at least half the slots stay empty and every probe ends at a null. A null
 * section marks an empty slot, and it is also what get returns for a missing key.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.Map;

/**
 * A window's sections held in an open-addressed table instead of a hash map, so a read needs no boxed key and no
 * map probe.
 */
final class SectionTable {

    /**
     * Shared for every empty map; its four empty slots make every get return null.
     */
    private static final SectionTable EMPTY = new SectionTable(Map.of());

    private final long[] keys;
    private final Section[] sections;
    private final int mask;

    private SectionTable(Map<Long, Section> map) {
        // For three entries, max(2, 3) * 2 - 1 = 5, whose highest bit 4 shifted once gives 8.
        int capacity = Integer.highestOneBit(Math.max(2, map.size()) * 2 - 1) << 1;
        keys = new long[capacity];
        sections = new Section[capacity];
        mask = capacity - 1;
        map.forEach((key, section) -> {
            int slot = slot(key);
            while (sections[slot] != null) {
                slot = (slot + 1) & mask;
            }
            keys[slot] = key;
            sections[slot] = section;
        });
    }

    static SectionTable of(Map<Long, Section> map) {
        return map.isEmpty() ? EMPTY : new SectionTable(map);
    }

    Section get(long key) {
        int slot = slot(key);
        while (true) {
            Section section = sections[slot];
            if (section == null || keys[slot] == key) {
                return section;
            }
            slot = (slot + 1) & mask;
        }
    }

    private int slot(long key) {
        // Multiplying by a large odd constant and folding the high half into the low spreads keys
        // that differ only in high bits; the mask then keeps the low bits.
        long mixed = key * 0x9E3779B97F4A7C15L;
        return (int) (mixed ^ (mixed >>> 32)) & mask;
    }
}
