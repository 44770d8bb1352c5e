/*
 * Presents one captured area of a world, plus optional ring sections around it, as a read-only
 * world that renderers can walk block by block, walk section by section, or query per position.
 * The area and ring maps are kept as given and are also turned into section tables at
 * construction. The whole-world walks iterate the maps, while the per-section and per-position
 * lookups go through the tables. Wherever both hold something at the same position, the area wins:
 * ring blocks are skipped under area blocks, and point lookups try the area before the ring. A
 * world built through of has no ring box, an empty ring and no far terrain.
 */
package eu.mc.sync.logic.services.timelapse;

import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;
import eu.mc.sync.logic.services.timelapse.render.mesh.SectionColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

/**
 * A snapshot presented through the {@link RenderWorld} interface. It carries the sections of the
 * captured area and, optionally, ring sections around it that are only drawn where the area has no
 * block of its own.
 */
public final class SnapshotWorld implements RenderWorld, SectionColumns {

    private final String world;
    private final String dimension;
    private final long time;
    private final long gameTick;
    private final long biomeZoomSeed;
    private final Box focus;
    /** The focus box, widened by the ring box where there is one. */
    private final Box bounds;
    private final List<String> palette;
    private final List<String> biomes;
    /**
     * Captured sections keyed by Section.key, held as passed in; the lists below, by contrast, are
     * copied into unmodifiable lists.
     */
    private final Map<Long, Section> area;
    /**
     * Ring sections under the same key scheme; empty for worlds made by of.
     */
    private final Map<Long, Section> ring;
    private final SectionTable areaTable;
    private final SectionTable ringTable;
    private final List<BlockEntityData> blockEntities;
    private final List<EntityData> entities;
    /**
     * Null for worlds made by of.
     */
    private final FarTerrain far;

    SnapshotWorld(String world, String dimension, long time, long gameTick, long biomeZoomSeed,
            Box focus, Box ringBox, List<String> palette, List<String> biomes,
            Map<Long, Section> area, Map<Long, Section> ring,
            List<BlockEntityData> blockEntities, List<EntityData> entities, FarTerrain far) {
        this.world = world;
        this.dimension = dimension(dimension);
        this.time = time;
        this.gameTick = gameTick;
        this.biomeZoomSeed = biomeZoomSeed;
        this.focus = focus;
        // Without a ring box the bounds are the focus box itself.
        this.bounds = ringBox == null ? focus : focus.union(ringBox);
        this.palette = Collections.unmodifiableList(new ArrayList<>(palette));
        this.biomes = Collections.unmodifiableList(new ArrayList<>(biomes));
        this.area = area;
        this.ring = ring;
        this.areaTable = SectionTable.of(area);
        this.ringTable = SectionTable.of(ring);
        this.blockEntities = Collections.unmodifiableList(new ArrayList<>(blockEntities));
        this.entities = Collections.unmodifiableList(new ArrayList<>(entities));
        this.far = far;
    }

    static SnapshotWorld of(Snapshot snapshot) {
        Sections sections = Sections.of(snapshot);
        SnapshotDetails details = snapshot.details();
        return new SnapshotWorld(snapshot.world(), details.dimension(),
                snapshot.time(), details.gameTick(), details.biomeZoomSeed(), snapshot.box(), null,
                sections.palette(), sections.biomes(), sections.sections(), Collections.emptyMap(),
                details.blockEntities(), details.entities(), null);
    }

    /**
     * Null or empty gives overworld and a leading minecraft: namespace is dropped, so
     * minecraft:the_nether becomes the_nether while other:place keeps its namespace.
     */
    static String dimension(String dimension) {
        if (dimension == null || dimension.isEmpty()) return "overworld";
        return dimension.startsWith("minecraft:") ? dimension.substring("minecraft:".length()) : dimension;
    }

    @Override
    public String world() {
        return world;
    }

    @Override
    public String dimension() {
        return dimension;
    }

    @Override
    public long time() {
        return time;
    }

    @Override
    public long gameTick() {
        return gameTick;
    }

    public long biomeZoomSeed() {
        return biomeZoomSeed;
    }

    @Override
    public Box focus() {
        return focus;
    }

    @Override
    public Box bounds() {
        return bounds;
    }

    @Override
    public List<String> palette() {
        return palette;
    }

    @Override
    public void forEachBlock(RenderWorld.BlockVisitor visitor) {
        // The area goes first and the ring second with the area as cover, so a position both hold
        // is reported once, with the area's state.
        visit(area, null, visitor);
        visit(ring, area, visitor);
    }

    /** Only the area's blocks that lie inside the focus box. */
    @Override
    public void forEachFocusBlock(RenderWorld.BlockVisitor visitor) {
        // Ring sections are not visited here, and area blocks outside the focus box are dropped
        // one by one.
        visit(area, null, (x, y, z, state) -> {
            if (focus.contains(x, y, z)) visitor.block(x, y, z, state);
        });
    }

    /** Visits the blocks of {@code sections}, skipping those that {@code over} already holds. */
    private static void visit(Map<Long, Section> sections, Map<Long, Section> over,
            RenderWorld.BlockVisitor visitor) {
        for (Map.Entry<Long, Section> entry : sections.entrySet()) {
            long key = entry.getKey();
            // A key yields its section coordinates, shifted left by four to give the section's
            // lowest block; blocks() holds packed local positions and states() the state at the
            // same index.
            int baseX = Section.sectionX(key) << 4;
            int baseY = Section.sectionY(key) << 4;
            int baseZ = Section.sectionZ(key) << 4;
            Section section = entry.getValue();
            Section covering = over == null ? null : over.get(key);
            for (int i = 0; i < section.blocks().length; i++) {
                // The low 16 bits pack x in bits 0-3, z in bits 4-7 and y from bit 8, so local
                // 0x123 is x 3, z 2, y 1 within the section.
                int local = section.blocks()[i] & 0xFFFF;
                // A block is skipped only where the covering section has a non-negative state at
                // the same local position; a ring section with no area counterpart is visited
                // whole.
                if (covering != null && covering.stateAt(local) >= 0) continue;
                visitor.block(baseX + (local & 0xF), baseY + (local >> 8), baseZ + ((local >> 4) & 0xF),
                        section.states()[i]);
            }
        }
    }

    @Override
    public void forEachSection(LongConsumer sectionKey) {
        // Sized for every section of both maps; empty sections are left out, so only the first
        // count slots are filled.
        long[] keys = new long[area.size() + ring.size()];
        int count = 0;
        for (Map<Long, Section> sections : List.of(area, ring)) {
            for (Map.Entry<Long, Section> entry : sections.entrySet()) {
                if (entry.getValue().blocks().length > 0) {
                    long key = entry.getKey();
                    // Keys are translated from Section's encoding to the RenderWorld one before
                    // sorting.
                    keys[count++] = RenderWorld.sectionKey(Section.sectionX(key),
                            Section.sectionY(key), Section.sectionZ(key));
                }
            }
        }
        // Sorting puts a section held by both area and ring next to its twin, so the loop below
        // reports each key once, in ascending order.
        Arrays.sort(keys, 0, count);
        for (int i = 0; i < count; i++) {
            if (i == 0 || keys[i] != keys[i - 1]) sectionKey.accept(keys[i]);
        }
    }

    @Override
    public void forEachBlockIn(int sx, int sy, int sz, RenderWorld.BlockVisitor visitor) {
        long key = Section.key(sx, sy, sz);
        // Both the area and the ring section under one key, either possibly null, are handed to
        // Section together.
        Section.forEachBlock(areaTable.get(key), ringTable.get(key), sx, sy, sz, visitor);
    }

    @Override
    public void lowestCaptured(int sx, int sy, int sz, byte[] lowest) {
        long key = Section.key(sx, sy, sz);
        Section.lowestCaptured(areaTable.get(key), ringTable.get(key), lowest);
    }

    @Override
    public int stateAt(int x, int y, int z) {
        // The area is tried first; a negative answer, from a missing section or a position it
        // holds nothing for, falls through to the ring, and any negative result comes back as -1.
        long key = Section.keyOf(x, y, z);
        int local = Section.local(x, y, z);
        Section section = areaTable.get(key);
        int state = section == null ? -1 : section.stateAt(local);
        if (state < 0) {
            section = ringTable.get(key);
            state = section == null ? -1 : section.stateAt(local);
        }
        return state < 0 ? -1 : state;
    }

    @Override
    public List<String> biomes() {
        return biomes;
    }

    @Override
    public int biomeAt(int x, int y, int z) {
        // Same area-then-ring fallback as stateAt, for the biome index into biomes().
        long key = Section.keyOf(x, y, z);
        int local = Section.local(x, y, z);
        Section section = areaTable.get(key);
        int biome = section == null ? -1 : section.biomeAt(local);
        if (biome < 0) {
            section = ringTable.get(key);
            biome = section == null ? -1 : section.biomeAt(local);
        }
        return biome < 0 ? -1 : biome;
    }

    @Override
    public int lightAt(int x, int y, int z) {
        // Same area-then-ring fallback as stateAt, for the light value.
        long key = Section.keyOf(x, y, z);
        int local = Section.local(x, y, z);
        Section section = areaTable.get(key);
        int light = section == null ? -1 : section.lightAt(local);
        if (light < 0) {
            section = ringTable.get(key);
            light = section == null ? -1 : section.lightAt(local);
        }
        return light < 0 ? -1 : light;
    }

    @Override
    public List<BlockEntityData> blockEntities() {
        return blockEntities;
    }

    @Override
    public List<EntityData> entities() {
        return entities;
    }

    @Override
    public FarTerrain far() {
        return far;
    }
}
