/*
 * Serves one snapshot bundle as a render world. open reads every referenced record once, to learn
 * which carry blocks and to fill the name tables. The constructor then builds hash tables from
 * section key to record number for the captured area and the optional ring, plus a sorted list of
 * the places that hold blocks. Block, biome and light lookups pass through a per-thread memo of
 * recent sections, which takes decoded sections from a shared LRU cache. That cache inflates and
 * decodes records from the bundle on demand. Wherever both the area and the ring have a value, the
 * area wins. The world owns the bundle from open until close.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.mesh.SectionColumns;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.function.LongConsumer;

/**
 * A snapshot world that keeps its sections in the open bundle and decodes them
 * only when asked, holding decoded sections in a bounded cache.
 */
public final class LazySnapshotWorld implements RenderWorld, SectionColumns {
    /**
     * Number of recently asked sections each thread memoizes.
     */
    static final int MEMO = 16;

    /**
     * Owned by this world: closed by close, or by open if construction fails.
     */
    private final BundleIndex bundle;
    /**
     * Frozen ids shared by every decode the cache performs, so all decoded sections index the same
     * palette and biome lists.
     */
    private final SectionCodec.Ids ids;

    private final String world;
    private final String dimension;
    private final long time;
    private final long gameTick;
    private final long biomeZoomSeed;
    private final Box focus;
    /**
     * Equal to the focus without a ring; otherwise the union of the focus and the ring's box.
     */
    private final Box bounds;
    private final List<String> palette;
    private final List<String> biomes;
    // snapshot record numbers per section key; an absent ring stays an empty
    // table, never a null test
    private final KeyTable area;
    private final KeyTable ring;

    /**
     * These keys use RenderWorld.sectionKey encoding, while the key tables and the memo use
     * Section keys; the iterating methods convert between them.
     */
    private final long[] sections; // sorted section keys that carry blocks
    private final List<BlockEntityData> blockEntities;
    private final List<EntityData> entities;
    private final FarTerrain far;

    private final SectionLru cache;
    /**
     * Each thread has its own memo, so slot lookups need no locking, while the sections themselves
     * come from the shared cache.
     */
    private final ThreadLocal<Memo> memo = ThreadLocal.withInitial(Memo::new);

    private LazySnapshotWorld(BundleIndex bundle, SectionCodec.Names names, BitSet withBlocks, FarTerrain far) {
        SnapshotManifest manifest = bundle.manifest();
        SnapshotManifest.Ring ring = manifest.ring();
        this.bundle = bundle;
        this.ids = names.frozen();

        this.world = manifest.world();
        this.dimension = SnapshotWorld.dimension(manifest.dimension());
        this.time = bundle.time();
        this.gameTick = manifest.gameTick();
        this.biomeZoomSeed = manifest.biomeZoomSeed();
        this.focus = manifest.box();
        this.bounds = ring == null ? focus : focus.union(ring.box());
        // Copied at construction, so later growth of the name tables does not change what
        // palette() and biomes() report.
        this.palette = Collections.unmodifiableList(new ArrayList<>(names.palette()));
        this.biomes = Collections.unmodifiableList(new ArrayList<>(names.biomes()));

        this.area = KeyTable.of(manifest.sections(), bundle.area());
        this.ring = ring == null ? KeyTable.of(List.of(), new int[0]) : KeyTable.of(ring.sections(), bundle.ring());

        // every place that carries at least one block; only these are iterated
        this.sections = placesWithBlocks(manifest, bundle, withBlocks);

        // Ring block entities and entities are appended after the area's, with no duplicates
        // removed.
        List<BlockEntityData> blockEntities = new ArrayList<>(manifest.blockEntities());
        List<EntityData> living = new ArrayList<>(manifest.entities());
        if (ring != null) {
            blockEntities.addAll(ring.blockEntities());
            living.addAll(ring.entities());
        }
        this.blockEntities = Collections.unmodifiableList(blockEntities);
        this.entities = Collections.unmodifiableList(living);
        this.far = far;

        // The cache loader inflates a record from the bundle and decodes it with the frozen ids.
        this.cache = new SectionLru(record -> bundle.inflated(record,
                (bytes, length) -> SectionCodec.decode(bytes, length, ids)), 16777216L, 1);
    }

    /**
     * Indexes the bundle, learns which records carry blocks and decodes the far
     * terrain if the ring has one. The bundle is closed again if this fails.
     */
    static LazySnapshotWorld open(BundleIndex bundle) throws IOException {
        // Everything from here to the return can fail, and any failure closes the bundle the
        // caller handed over.
        try {
            SnapshotManifest.Ring ring = bundle.manifest().ring();
            SectionCodec.Names names = new SectionCodec.Names(bundle.states(), bundle.biomes());
            // each record is read once to learn whether it carries blocks,
            // which also fills the name tables
            BitSet met = new BitSet(bundle.records());
            BitSet withBlocks = new BitSet(bundle.records());
            meet(bundle, bundle.area(), names, met, withBlocks);
            meet(bundle, bundle.ring(), names, met, withBlocks);

            // Far terrain is decoded only when there is a ring that has a far record, and only
            // after both meet passes have filled the names.
            FarTerrain far = ring == null || ring.far() == null ? null
                    : SectionCodec.decodeFar(bundle.inflated(bundle.far()), names);
            return new LazySnapshotWorld(bundle, names, withBlocks, far);
        } catch (IOException | RuntimeException failure) {
            try {
                bundle.close();
            } catch (IOException closing) {
                failure.addSuppressed(closing);
            }
            throw failure;
        }
    }

    private static void meet(BundleIndex bundle, int[] records, SectionCodec.Names names, BitSet met,
            BitSet withBlocks) throws IOException {
        for (int record : records) {
            if (met.get(record)) continue; // a record may be referenced more than once
            met.set(record);
            // A positive count from SectionCodec.meet marks the record as carrying blocks. Records
            // counting zero are never iterated, though lookups can still reach them.
            if (SectionCodec.meet(bundle.inflated(record), names) > 0) withBlocks.set(record);
        }
    }

    /**
     * Every place that carries blocks, from either table, sorted and unique.
     */
    private static long[] placesWithBlocks(SnapshotManifest manifest, BundleIndex bundle, BitSet withBlocks) {
        // Sized for every reference in both tables, which is the most that can carry blocks. count
        // tracks how many slots are filled.
        long[] keys = new long[bundle.area().length + bundle.ring().length];
        int count = 0;
        count = addPlaces(manifest.sections(), bundle.area(), withBlocks, keys, count);
        if (manifest.ring() != null) {
            count = addPlaces(manifest.ring().sections(), bundle.ring(), withBlocks, keys, count);
        }
        // Sorting, then keeping a value only when it differs from the last one kept, drops places
        // found in both the area and the ring. For example, 5, 3, 5 sorts to 3, 5, 5 and compacts
        // to 3, 5.
        Arrays.sort(keys, 0, count);
        int unique = 0;
        for (int i = 0; i < count; i++) {
            if (unique == 0 || keys[i] != keys[unique - 1]) keys[unique++] = keys[i];
        }
        return Arrays.copyOf(keys, unique);
    }

    private static int addPlaces(List<SnapshotManifest.Ref> refs, int[] records, BitSet withBlocks, long[] into,
            int count) {
        for (int i = 0; i < records.length; i++) {
            if (!withBlocks.get(records[i])) continue;
            // refs and records run in parallel: records[i] is the record of refs.get(i).
            long key = refs.get(i).key();
            // Converted from the manifest's Section key into the RenderWorld key that
            // forEachSection hands out.
            into[count++] = RenderWorld.sectionKey(Section.sectionX(key), Section.sectionY(key), Section.sectionZ(key));
        }
        return count;
    }

    /**
     * Sizes the decoded-section cache and settles the participation of decode workers.
     */
    public void limit(long bytes, int threads) { cache.limit(bytes, threads); }

    public long cachedBytes() { return cache.bytes(); }

    int cachedSections() { return cache.size(); }

    public int sectionCount() { return sections.length; }

    public long biomeZoomSeed() { return biomeZoomSeed; }

    @Override public String world() { return world; }

    @Override public String dimension() { return dimension; }

    @Override public long time() { return time; }

    @Override public long gameTick() { return gameTick; }

    @Override public Box focus() { return focus; }

    @Override public Box bounds() { return bounds; }

    @Override public List<String> palette() { return palette; }

    @Override public List<String> biomes() { return biomes; }

    /** Materializes every filled place — for callers that do want the whole world. */
    @Override
    public void forEachBlock(BlockVisitor visitor) {
        // Every listed place is visited through forEachBlockIn, so the area and the ring are
        // merged just as for single sections.
        for (long key : sections) {
            forEachBlockIn(RenderWorld.sectionX(key), RenderWorld.sectionY(key), RenderWorld.sectionZ(key), visitor);
        }
    }

    /** Visits only the captured area's blocks that lie inside the focus. */
    @Override
    public void forEachFocusBlock(BlockVisitor visitor) {
        for (long key : sections) {
            int sx = RenderWorld.sectionX(key);
            int sy = RenderWorld.sectionY(key);
            int sz = RenderWorld.sectionZ(key);
            // Only the area table is consulted. A place that holds blocks only in the ring is
            // skipped, and null is passed as the overlay, so ring blocks are never visited here.
            Section own = section(area, Section.key(sx, sy, sz));
            if (own == null) continue;
            Section.forEachBlock(own, null, sx, sy, sz, (x, y, z, state) -> {
                if (focus.contains(x, y, z)) visitor.block(x, y, z, state);
            });
        }
    }

    /**
     * Walks exactly the sections that carry blocks.
     */
    @Override
    public void forEachSection(LongConsumer sectionKey) {
        for (long key : sections) sectionKey.accept(key);
    }

    /**
     * Visits one section's blocks, the captured area taking precedence over the ring.
     */
    @Override
    public void forEachBlockIn(int sx, int sy, int sz, BlockVisitor visitor) {
        long key = Section.key(sx, sy, sz);
        // Either argument is null when its table has no record for the key.
        Section.forEachBlock(section(area, key), section(ring, key), sx, sy, sz, visitor);
    }

    @Override
    public void lowestCaptured(int sx, int sy, int sz, byte[] lowest) {
        long key = Section.key(sx, sy, sz);
        Section.lowestCaptured(section(area, key), section(ring, key), lowest);
    }

    @Override
    public int stateAt(int x, int y, int z) {
        // A miss in the memo fetches both the area and the ring sections. A negative value from
        // the area falls back to the ring, and any remaining negative becomes -1, so a point
        // outside both tables gives -1.
        Memo at = memo.get();
        int slot = at.slot(this, Section.keyOf(x, y, z));
        int local = Section.local(x, y, z);
        Section over = at.area[slot];
        int state = over == null ? -1 : over.stateAt(local);
        if (state < 0) {
            Section under = at.ring[slot];
            state = under == null ? -1 : under.stateAt(local);
        }
        return state < 0 ? -1 : state;
    }

    @Override
    public int biomeAt(int x, int y, int z) {
        // Uses the same area-then-ring fallback through the memo as stateAt.
        Memo at = memo.get();
        int slot = at.slot(this, Section.keyOf(x, y, z));
        int local = Section.local(x, y, z);
        Section over = at.area[slot];
        int biome = over == null ? -1 : over.biomeAt(local);
        if (biome < 0) {
            Section under = at.ring[slot];
            biome = under == null ? -1 : under.biomeAt(local);
        }
        return biome < 0 ? -1 : biome;
    }

    @Override
    public int lightAt(int x, int y, int z) {
        // Uses the same area-then-ring fallback through the memo as stateAt.
        Memo at = memo.get();
        int slot = at.slot(this, Section.keyOf(x, y, z));
        int local = Section.local(x, y, z);
        Section over = at.area[slot];
        int light = over == null ? -1 : over.lightAt(local);
        if (light < 0) {
            Section under = at.ring[slot];
            light = under == null ? -1 : under.lightAt(local);
        }
        return light < 0 ? -1 : light;
    }

    @Override
    public List<BlockEntityData> blockEntities() { return blockEntities; }

    @Override
    public List<EntityData> entities() { return entities; }

    @Override
    public FarTerrain far() { return far; }

    /**
     * Releases the decoded sections and the bundle.
     */
    @Override
    public void close() {
        // Decoded sections are dropped before the bundle closes. A failure to close is rethrown
        // unchecked, naming the world and the time.
        cache.clear();
        try {
            bundle.close();
        } catch (IOException failure) {
            throw new UncheckedIOException("could not close " + world + "@" + time, failure);
        }
    }

    private Section section(KeyTable table, long key) {
        // A negative record number means the table has no entry. Read failures become
        // UncheckedIOException because the RenderWorld lookups declare no checked exceptions.
        int record = table.get(key);
        if (record < 0) return null;
        try {
            return cache.get(record);
        } catch (IOException failure) {
            throw new UncheckedIOException("could not read a section of snapshot " + world + "@" + time, failure);
        }
    }

    /**
     * The last sections one thread asked for, with their (possibly absent)
     * overlays.
     */
    private static final class Memo {
        /**
         * Parallel arrays of MEMO slots: a key and the area and ring sections fetched for it,
         * either of which may be null.
         */
        final long[] keys = new long[MEMO];
        final Section[] area = new Section[MEMO];
        final Section[] ring = new Section[MEMO];
        int filled;
        int next;

        int slot(LazySnapshotWorld world, long key) {
            // A linear scan over at most MEMO keys. A hit reuses the stored sections without
            // touching the tables or the cache.
            for (int i = 0; i < filled; i++) if (keys[i] == key) return i;
            int slot = next;
            // next cycles through 0..MEMO−1, and the mask works because MEMO is a power of two.
            // Once the memo is full, a miss overwrites the oldest inserted slot, not the least
            // recently used one.
            next = (next + 1) & (MEMO - 1);
            if (filled < MEMO) filled++;
            keys[slot] = key;
            // Both lookups run on a miss even when they find nothing. The stored nulls let later
            // hits answer absent sections without another table lookup.
            area[slot] = world.section(world.area, key);
            ring[slot] = world.section(world.ring, key);
            return slot;
        }
    }

    /** Open-addressing map from section key to snapshot record number; -1 marks an empty slot. */
    private static final class KeyTable {
        private final long[] keys;
        private final int[] records;
        private final int mask;

        private KeyTable(int size) {
            // Gives the least power of two that is at least twice the size, and never below 4. For
            // example, size 5 gives 2·5−1 = 9, highestOneBit 8, shifted to 16. Keeping the table
            // at most half full guarantees empty slots, which end every probe loop in get.
            int capacity = Integer.highestOneBit(Math.max(2, size) * 2 - 1) << 1; // ≥ 4, ≥ 2 × size
            keys = new long[capacity];
            records = new int[capacity];
            Arrays.fill(records, -1);
            mask = capacity - 1;
        }

        /**
         * refs and numbers are parallel, and refs.size() sizes the table.
         */
        static KeyTable of(List<SnapshotManifest.Ref> refs, int[] numbers) {
            KeyTable table = new KeyTable(refs.size());
            for (int i = 0; i < numbers.length; i++) {
                long key = refs.get(i).key();
                int slot = table.slot(key);
                while (table.records[slot] >= 0 && table.keys[slot] != key) slot = (slot + 1) & table.mask;
                table.keys[slot] = key;
                table.records[slot] = numbers[i];
            }
            return table;
        }

        int get(long key) {
            int slot = slot(key);
            while (true) {
                int record = records[slot];
                // Stops at the first empty slot, returning -1, or at the matching key.
                if (record < 0 || keys[slot] == key) return record;
                slot = (slot + 1) & mask;
            }
        }

        private int slot(long key) {
            // Multiplies by a fixed constant and folds the high half into the low half, so nearby
            // keys spread across the masked slots.
            long mixed = key * 0x9E3779B97F4A7C15L;
            return (int) (mixed ^ (mixed >>> 32)) & mask;
        }
    }
}
