/*
 * Wraps a RenderWorld that can only stream all of its blocks, so that it can also be read one
 * 16-wide section at a time. The constructor drains forEachBlock once and buckets every block
 * under its section key. It keeps the keys sorted in an array beside the matching Section objects.
 * forEachSection and forEachBlockIn then read only this grouped copy. Every other call, including
 * forEachBlock, goes straight to the wrapped world, so blocks the wrapped world reports later are
 * not seen by the section reads.
 */
package eu.mc.sync.logic.services.timelapse.render.mesh;

import eu.mc.sync.logic.services.timelapse.Box;
import eu.mc.sync.logic.services.timelapse.render.api.BlockEntityData;
import eu.mc.sync.logic.services.timelapse.render.api.EntityData;
import eu.mc.sync.logic.services.timelapse.render.api.FarTerrain;
import eu.mc.sync.logic.services.timelapse.render.api.RenderWorld;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

/**
 * Adapter that groups the blocks of a world without its own section enumeration
 * into sorted sections; every other accessor is delegated unchanged.
 */
final class SectionedWorld implements RenderWorld {

    private final RenderWorld world;
    /** Non-empty section keys, sorted; parallel to {@link #sections}. */
    private final long[] keys;
    private final Section[] sections;

    private SectionedWorld(final RenderWorld world) {
        this.world = world;
        // Sections are created lazily, so a key exists only once a block has landed in it and no
        // section is ever empty. The shift is an arithmetic floor division by 16, so x = -1 falls
        // in section -1 and x = 17 in section 1.
        final Map<Long, Section> byKey = new HashMap<>();
        world.forEachBlock((x, y, z, stateIndex) -> byKey
                .computeIfAbsent(Section.key(x, y, z), unused -> new Section(x >> 4, y >> 4, z >> 4))
                .add(x, y, z, stateIndex));
        // The sorted order is what lets forEachBlockIn use a binary search, and it makes
        // forEachSection report keys in ascending order.
        keys = byKey.keySet().stream().mapToLong(Long::longValue).sorted().toArray();
        sections = new Section[keys.length];
        for (int i = 0; i < keys.length; i++) {
            sections[i] = byKey.get(keys[i]);
            // Each section is sorted once, after all of its blocks have been added, so the later
            // reads need no further ordering.
            sections[i].sort();
        }
    }

    /** The grouped adapter for a loose-block world, the world itself otherwise. */
    static RenderWorld of(final RenderWorld world) {
        // SectionedWorld overrides forEachBlockIn itself, so wrapping an already wrapped world
        // returns it unchanged instead of grouping it twice.
        return readsBySection(world) ? world : new SectionedWorld(world);
    }

    /**
     * True when the world's class overrides {@code forEachBlockIn}, so it already
     * enumerates its blocks by section.
     */
    private static boolean readsBySection(final RenderWorld world) {
        try {
            // getMethod also finds inherited and interface default methods, and the declaring
            // class is RenderWorld only when nothing below it overrides the method.
            return world.getClass()
                    .getMethod("forEachBlockIn", int.class, int.class, int.class, RenderWorld.BlockVisitor.class)
                    .getDeclaringClass() != RenderWorld.class;
        } catch (final NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public void forEachSection(final LongConsumer sectionKey) {
        for (final long key : keys) {
            sectionKey.accept(key);
        }
    }

    @Override
    public void forEachBlockIn(final int sx, final int sy, final int sz, final BlockVisitor visitor) {
        // The lookup uses RenderWorld.sectionKey on section coordinates. It finds a section only
        // when that value equals what Section.key produced from the block coordinates in the
        // constructor. A missing key gives a negative index, and the section is then treated as
        // empty.
        final int i = Arrays.binarySearch(keys, RenderWorld.sectionKey(sx, sy, sz));
        if (i < 0) {
            return;
        }
        final Section section = sections[i];
        for (int b = 0; b < section.size(); b++) {
            visitor.block(section.x(b), section.y(b), section.z(b), section.state(b));
        }
    }

    @Override
    public void forEachBlock(final BlockVisitor visitor) {
        // Streams from the wrapped world, not from the grouped sections, so the block order of the
        // wrapped world is kept.
        world.forEachBlock(visitor);
    }

    @Override
    public void forEachFocusBlock(final BlockVisitor visitor) {
        world.forEachFocusBlock(visitor);
    }

    @Override
    public int stateAt(final int x, final int y, final int z) {
        return world.stateAt(x, y, z);
    }

    @Override
    public List<String> palette() {
        return world.palette();
    }

    @Override
    public String world() {
        return world.world();
    }

    @Override
    public String dimension() {
        return world.dimension();
    }

    @Override
    public long time() {
        return world.time();
    }

    @Override
    public long gameTick() {
        return world.gameTick();
    }

    @Override
    public Box focus() {
        return world.focus();
    }

    @Override
    public Box bounds() {
        return world.bounds();
    }

    @Override
    public List<String> biomes() {
        return world.biomes();
    }

    @Override
    public int biomeAt(final int x, final int y, final int z) {
        return world.biomeAt(x, y, z);
    }

    @Override
    public int lightAt(final int x, final int y, final int z) {
        return world.lightAt(x, y, z);
    }

    @Override
    public List<BlockEntityData> blockEntities() {
        return world.blockEntities();
    }

    @Override
    public List<EntityData> entities() {
        return world.entities();
    }

    @Override
    public FarTerrain far() {
        return world.far();
    }
}
