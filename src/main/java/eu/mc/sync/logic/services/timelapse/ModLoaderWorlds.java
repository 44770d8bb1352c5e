/*
 * Copies a live chunk into ChunkBlocks without depending on a loader. The loader supplies a
 * Sections adapter for its section storage, and ChunkCopy keeps the chunk's section copies in
 * slots derived from its height range. read walks those copies into a ChunkBlocks.Builder,
 * optionally followed by ChunkDetails, and resolves each distinct state object to a palette index
 * only once. The other helpers are static string and class checks, used to spot fake players and
 * to trim a resource key down to a dimension name.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The loader-independent parts of reading a live world for a snapshot: the
 * chunk copy and its section arithmetic, fake players by class name and the
 * dimension name of a resource key.
 */
public final class ModLoaderWorlds {
    private ModLoaderWorlds() {}

    /** the part of a section reader that knows the loader's section storage */
    public interface Sections<S, B> {
        /** the state in a section copy at the section-local 0..15 coordinates */
        B stateAt(S section, int x, int y, int z);

        /** whether the state counts as air, which is never captured */
        boolean isAir(B state);

        /** the state's name, as stored in the snapshot palette */
        String name(B state);
    }

    /**
     * A chunk's position and height range with the copies of its sections.
     */
    public static final class ChunkCopy<S> {
        private final int chunkX;
        private final int chunkZ;
        private final int minY;
        private final int maxY;
        /**
         * One slot per section from firstSection to lastSection, null until put stores a copy.
         */
        private final List<S> sections = new ArrayList<>();

        public ChunkCopy(int chunkX, int chunkZ, int minY, int maxY) {
            // maxY is exclusive. Requiring maxY above minY keeps lastSection at or above
            // firstSection, so the range has at least one slot.
            if (maxY <= minY) throw new IllegalArgumentException("empty height range " + minY + ".." + maxY);
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minY = minY;
            this.maxY = maxY;
            for (int section = firstSection(); section <= lastSection(); section++) sections.add(null);
        }

        /**
         * The shift rounds toward negative infinity, so minY −64 gives section −4 and minY −1
         * gives section −1.
         */
        public int firstSection() { return minY >> 4; }

        /**
         * Uses maxY−1 because maxY is exclusive; for example, maxY 320 gives 319 >> 4 = 19.
         */
        public int lastSection() { return (maxY - 1) >> 4; }

        /** stores a section copy; sections outside the height range are ignored */
        public void put(int section, S copy) {
            if (section < firstSection() || section > lastSection()) return;
            // Slots are offset by firstSection, so with minY −64 section −4 lands in slot 0.
            sections.set(section - firstSection(), copy);
        }
    }

    /**
     * Builds a chunk's blocks from its section copies, looking up each state's
     * index once by state identity. Missing sections and air stay empty.
     */
    public static <S, B> ChunkBlocks read(ChunkCopy<S> copy, Sections<S, B> sections) {
        ChunkBlocks.Builder builder = new ChunkBlocks.Builder(copy.chunkX, copy.chunkZ, copy.minY, copy.maxY);
        fill(copy, sections, builder);
        return builder.build();
    }

    /**
     * Like {@link #read(ChunkCopy, Sections)}, and also fills the chunk's details
     * into the same builder.
     */
    public static <S, B, P, H, T> ChunkBlocks read(ChunkCopy<S> copy, Sections<S, B> sections,
            ChunkDetails.Copy<P, T> details, ChunkDetails.Reader<P, H, T> reader) {
        ChunkBlocks.Builder builder = new ChunkBlocks.Builder(copy.chunkX, copy.chunkZ, copy.minY, copy.maxY);
        fill(copy, sections, builder);
        // Details are filled after the blocks, into the same builder and with the same height
        // range.
        ChunkDetails.fill(details, reader, builder, copy.chunkX, copy.chunkZ, copy.minY, copy.maxY);
        return builder.build();
    }

    private static <S, B> void fill(ChunkCopy<S> copy, Sections<S, B> sections, ChunkBlocks.Builder builder) {
        // Keyed by identity and shared across every section of the chunk. Equal but distinct state
        // objects are each looked up on their own.
        Map<B, Integer> indexes = new IdentityHashMap<>();
        for (int section = copy.firstSection(); section <= copy.lastSection(); section++) {
            S states = copy.sections.get(section - copy.firstSection());
            if (states == null) continue;
            // bottom is the section's lowest world y, and from and to clip it to the chunk range.
            // For example, minY 5 in section 0 starts at y 5 instead of 0.
            int bottom = section << 4;
            int from = Math.max(copy.minY, bottom);
            int to = Math.min(copy.maxY, bottom + 16);
            for (int y = from; y < to; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // The adapter receives the section-local y, 0..15, while the builder
                        // receives the world y.
                        B state = sections.stateAt(states, x, y - bottom, z);
                        if (state == null) continue;
                        Integer index = indexes.get(state);
                        if (index == null) {
                            // Air is cached as −1 and passed to setIndex like any other index, so
                            // it is never named in the palette.
                            index = sections.isAir(state) ? -1 : builder.indexOf(sections.name(state));
                            indexes.put(state, index);
                        }
                        builder.setIndex(x, y, z, index);
                    }
                }
            }
        }
    }

    /**
     * Whether any class from {@code type} up to, but not including,
     * {@code realType} has a simple name containing {@code Fake}.
     */
    public static boolean isFakePlayer(Class<?> type, Class<?> realType) {
        // realType itself is never tested. When realType is not a superclass of type, the walk
        // runs to Object and tests that as well.
        for (Class<?> at = type; at != null && at != realType; at = at.getSuperclass()) {
            if (simpleName(at).contains("Fake")) return true;
        }
        return false;
    }

    private static String simpleName(Class<?> type) {
        String name = type.getName();
        // Cuts at the last '.' or '$', so a nested class gives its own name: a.b.Outer$FakeInner
        // yields FakeInner. The test for "Fake" is case-sensitive.
        int dot = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
        return dot < 0 ? name : name.substring(dot + 1);
    }

    /**
     * The part of a resource key's text after its last {@code " / "}, without a
     * trailing {@code ]}; the whole text if there is no such separator.
     */
    public static String dimensionName(String resourceKey) {
        int delimiter = resourceKey.lastIndexOf(" / ");
        if (delimiter < 0) return resourceKey;
        // For example, "ResourceKey[minecraft:dimension / minecraft:overworld]" gives
        // "minecraft:overworld". Text with no separator comes back whole, bracket included.
        int end = resourceKey.endsWith("]") ? resourceKey.length() - 1 : resourceKey.length();
        return resourceKey.substring(delimiter + " / ".length(), end);
    }
}
