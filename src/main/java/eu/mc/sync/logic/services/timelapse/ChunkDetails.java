/*
 * Gathers a chunk's biomes, light, block entities and entities during a copy pass into a Copy that
 * holds them in the loader's own types, then converts them into a ChunkBlocks.Builder in fill. A
 * capture creates a Copy and feeds it section biomes, light layers, block entities and entities.
 * It uses copyOrder to sort the entities, and roomForEntity plus the boolean returns of
 * blockEntity and entity to know when to stop paging. fill then reads the Copy's fields directly,
 * turning biome sources into names through the Reader, light layers into packed sections and
 * copies into NBT. The caps and the time budget bound how much is captured per chunk, and an
 * entity cut is flagged on the builder.
 */
package eu.mc.sync.logic.services.timelapse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * The detail capture of a chunk: {@link Copy} during the chunk copy,
 * {@link #copyOrder} for the entity order, {@link #fill} into the
 * {@link ChunkBlocks.Builder}.
 */
public final class ChunkDetails {

    /** At most this many block entities' NBT is captured per chunk; further ones are left out. */
    public static final int MAX_BLOCK_ENTITIES = 1024;

    /** At most this many entities' NBT is captured per chunk; further ones are left out. */
    public static final int MAX_ENTITIES = 1024;

    /** The time budget a chunk's entity capture may take before entities are left out instead. */
    public static final long BUDGET_NANOS = 2_000_000L;

    /** Entity types that do not move on their own; they come first in the copy order. */
    static final Set<String> STILL_ENTITIES = new HashSet<>(Arrays.asList(
            "minecraft:item_frame", "minecraft:glow_item_frame", "minecraft:painting",
            "minecraft:armor_stand", "minecraft:leash_knot", "minecraft:end_crystal"));

    /** One nibble layer's packed byte array: 4096 cells, two per byte. */
    static final int LAYER_BYTES = 2048;

    /**
     * Holds only static helpers and nested types.
     */
    private ChunkDetails() {}

    /** What the detail capture queries an entity for its copy order. */
    public interface EntityKey<E> {
        /**
         * Matched exactly against STILL_ENTITIES to split still entities from movers.
         */
        String type(E entity);

        /**
         * May return null; such entities sort last within their group.
         */
        UUID id(E entity);
    }

    /**
     * What {@link #fill fill()} needs from the loader-specific world reads —
     * biome decoding and entity serialization.
     */
    public interface Reader<P, H, T> {
        /**
         * Called with quart coordinates 0..3 inside one section's container, 64 times per section;
         * null means no biome is recorded there.
         */
        H biomeAt(P biomes, int quartX, int quartY, int quartZ);

        /**
         * Called at most once per distinct biome object per fill; a null name leaves the quart
         * unknown.
         */
        String biomeName(H biome);

        /**
         * Serves both block entity and entity copies; the builder drops a null result.
         */
        byte[] nbt(T source);
    }

    /**
     * What one chunk pass captured, kept in the loader's native types
     * (biome sources, entity copies) until {@link ChunkDetails#fill} runs.
     * Light is one retained nibble layer per section, and a chunk that passed
     * no light pass at all stays lightless.
     */
    public static final class Copy<P, T> {
        /**
         * Inclusive section range of the copy; biomes and block light outside it are discarded,
         * but sky layers above lastSection are kept.
         */
        private final int firstSection;
        private final int lastSection;
        private final Map<Integer, P> biomes = new TreeMap<>();
        /**
         * A TreeMap so that skyLight can find the nearest retained layer above a section with
         * higherEntry.
         */
        private final TreeMap<Integer, byte[]> sky = new TreeMap<>();
        private final Map<Integer, byte[]> block = new TreeMap<>();
        private final List<T> blockEntities = new ArrayList<>();
        private final List<byte[]> bareBlockEntities = new ArrayList<>();
        private final List<T> entities = new ArrayList<>();
        /**
         * Set by any light call, even one below firstSection; fill writes no light unless it is
         * set.
         */
        private boolean lit;
        private final LongSupplier nanoTime;
        /**
         * Taken from the clock on the first roomForEntity call and never moved afterwards.
         */
        private long deadline;
        private boolean budgetStarted;
        private boolean entitiesLeftOut;

        public Copy(ModLoaderWorlds.ChunkCopy<?> blocks) {
            this(blocks.firstSection(), blocks.lastSection());
        }

        public Copy(int firstSection, int lastSection) {
            this(firstSection, lastSection, System::nanoTime);
        }

        /** With an injectable clock for the entity budget. */
        public Copy(int firstSection, int lastSection, LongSupplier nanoTime) {
            this.firstSection = firstSection;
            this.lastSection = lastSection;
            this.nanoTime = nanoTime;
        }

        public int firstSection() {
            return firstSection;
        }

        public int lastSection() {
            return lastSection;
        }

        /** Keeps one section's decoded biome container; out-of-range or unknown sections are skipped. */
        public void biomes(int sectionY, P container) {
            if (container != null && sectionY >= firstSection && sectionY <= lastSection) {
                biomes.put(sectionY, container);
            }
        }

        /** Keeps one section's sky/block nibble layers; sky layers above the last section are kept as well. */
        public void light(int sectionY, byte[] skyLayer, byte[] blockLayer) {
            lit = true;
            // Nothing below the chunk is kept, though lit is already set.
            if (sectionY < firstSection) {
                return;
            }
            // Sky layers above lastSection are kept too, as the source skyLight borrows from when
            // a chunk section has no layer of its own.
            if (skyLayer != null && skyLayer.length == LAYER_BYTES) {
                sky.put(sectionY, skyLayer);
            }
            if (blockLayer != null && blockLayer.length == LAYER_BYTES && sectionY <= lastSection) {
                block.put(sectionY, blockLayer);
            }
        }

        /** Keeps one block entity copy; {@code true} while more may follow — the cap check, so callers stop paging. */
        public boolean blockEntity(T source) {
            // The cap is checked before adding, so the count never exceeds it; with 1023 kept, one
            // more is added and false is returned.
            if (blockEntityCount() >= MAX_BLOCK_ENTITIES) {
                return false;
            }
            // A null copy adds nothing but still reports whether there is room.
            if (source != null) {
                blockEntities.add(source);
            }
            return blockEntityCount() < MAX_BLOCK_ENTITIES;
        }

        /**
         * Keeps one block entity as a bare stub — the id and the position,
         * nothing more. {@code true} while more may follow.
         */
        public boolean bareBlockEntity(String id, int x, int y, int z) {
            if (blockEntityCount() >= MAX_BLOCK_ENTITIES) {
                return false;
            }
            if (id != null) {
                // Stubs count against the same cap as full copies, through blockEntityCount.
                bareBlockEntities.add(bareNbt(id, x, y, z));
            }
            return blockEntityCount() < MAX_BLOCK_ENTITIES;
        }

        private int blockEntityCount() {
            return blockEntities.size() + bareBlockEntities.size();
        }

        /**
         * The entity budget check: {@code true} while the chunk is still under
         * its wall-clock budget and cap — the clock starts at the chunk's first
         * check — {@code false} once further entities are to be left out.
         */
        public boolean roomForEntity() {
            // The clock is read on every call; with the default System.nanoTime the budget is 2 ms
            // of wall time from this chunk's first check.
            long now = nanoTime.getAsLong();
            if (!budgetStarted) {
                budgetStarted = true;
                deadline = now + BUDGET_NANOS;
            }
            // now - deadline > 0 compares by difference, which stays correct even when nanoTime
            // values wrap past Long.MAX_VALUE. Once this branch runs, entitiesLeftOut stays set
            // for the rest of the copy.
            if (entities.size() >= MAX_ENTITIES || now - deadline > 0) {
                entitiesLeftOut = true;
                return false;
            }
            return true;
        }

        /** Whether the budget or cap cut the entities short. */
        public boolean entitiesLeftOut() {
            return entitiesLeftOut;
        }

        /** Keeps one entity copy; {@code true} while more may follow — the cap check, so callers stop paging. */
        public boolean entity(T source) {
            // Unlike roomForEntity, reaching the cap here does not set entitiesLeftOut.
            if (entities.size() >= MAX_ENTITIES) {
                return false;
            }
            if (source != null) {
                entities.add(source);
            }
            return entities.size() < MAX_ENTITIES;
        }
    }

    /**
     * Still entities before movers, ordered within each group by UUID, so an
     * entity cut off under the cap is the same one every capture.
     */
    public static <E> List<E> copyOrder(Iterable<E> entities, EntityKey<E> key) {
        // Works on a copy, so the caller's collection is never reordered.
        List<E> ordered = new ArrayList<>();
        for (E entity : entities) {
            ordered.add(entity);
        }
        // Identity maps with precomputed keys mean key.id and key.type run once per entity rather
        // than once per comparison, and entities whose equals treats them as equal stay distinct.
        Map<E, UUID> ids = new IdentityHashMap<>();
        Map<E, Boolean> still = new IdentityHashMap<>();
        for (E entity : ordered) {
            ids.put(entity, key.id(entity));
            still.put(entity, STILL_ENTITIES.contains(key.type(entity)));
        }
        Collections.sort(ordered, new Comparator<E>() {
            @Override
            public int compare(E first, E second) {
                // Negating still makes still entities (false) sort before movers (true).
                int moving = Boolean.compare(!still.get(first), !still.get(second));
                if (moving != 0) {
                    return moving;
                }
                // Stable across captures rather than per-load hash order.
                // A missing id sorts last instead of throwing.
                UUID idA = ids.get(first);
                UUID idB = ids.get(second);
                if (idA == null || idB == null) {
                    // Two missing ids compare equal, and since Collections.sort is stable they
                    // keep their iteration order.
                    return idA == null ? (idB == null ? 0 : 1) : -1;
                }
                return idA.compareTo(idB);
            }
        });
        return ordered;
    }

    /**
     * Fills a chunk builder with everything one capture pass took along: biome
     * quarts, stored light, block entities and entities as NBT. Cells already
     * set by {@link ChunkBlocks.Builder#setIndex} keep their indexes; a chunk
     * that passed no light pass stays lightless.
     */
    public static <P, H, T> void fill(Copy<P, T> copy, Reader<P, H, T> reader, ChunkBlocks.Builder builder,
            int chunkX, int chunkZ, int minY, int maxY) {
        fillBiomes(copy, reader, builder, chunkX, chunkZ, minY, maxY);
        // Covers only the chunk's own sections, and none when no light call reached the copy. Once
        // the copy is lit, every section in range receives light: with both layers null, the
        // builder stores full sky light and no block light.
        for (int sectionY = copy.firstSection; copy.lit && sectionY <= copy.lastSection; sectionY++) {
            builder.light(sectionY, skyLight(copy.sky, sectionY), copy.block.get(sectionY));
        }
        // Full copies are added before the stubs, so if the builder's own cap ever cut in, the
        // stubs would be the ones dropped.
        for (T source : copy.blockEntities) {
            builder.blockEntity(reader.nbt(source));
        }
        for (byte[] stub : copy.bareBlockEntities) {
            builder.blockEntity(stub);
        }
        for (T source : copy.entities) {
            builder.entity(reader.nbt(source));
        }
        // Only the copy's budget-or-cap flag is forwarded; entities dropped by builder.entity's
        // own cap are not reported.
        if (copy.entitiesLeftOut) {
            builder.entitiesLeftOut();
        }
    }

    /**
     * Stores each covered section's 4×4×4 quart biomes, looking each biome's
     * name up only once.
     */
    private static <P, H, T> void fillBiomes(Copy<P, T> copy, Reader<P, H, T> reader,
            ChunkBlocks.Builder builder, int chunkX, int chunkZ, int minY, int maxY) {
        Map<H, String> names = new IdentityHashMap<>();
        for (Map.Entry<Integer, P> section : copy.biomes.entrySet()) {
            // Section bottom in blocks: section -4 starts at y -64.
            int sectionBottom = section.getKey() << 4;
            for (int qy = 0; qy < 4; qy++) {
                // Each quart row is clamped to the height range. With minY -60, section -4's row
                // spanning -64..-61 fails the next check and is skipped, while the row spanning
                // -60..-57 is kept at y -60.
                int y = Math.max(sectionBottom + qy * 4, minY);
                if (y >= Math.min(sectionBottom + qy * 4 + 4, maxY)) {
                    continue;
                }
                for (int qz = 0; qz < 4; qz++) {
                    for (int qx = 0; qx < 4; qx++) {
                        H biome = reader.biomeAt(section.getValue(), qx, qy, qz);
                        if (biome != null) {
                            String name = names.get(biome);
                            // containsKey tells a cached null name apart from an unseen biome, so
                            // a null name is also looked up only once.
                            if (name == null && !names.containsKey(biome)) {
                                name = reader.biomeName(biome);
                                names.put(biome, name);
                            }
                            // Passes the quart's lowest corner block, which builder.biome maps
                            // back to the same quart; a null name is ignored there.
                            builder.biome((chunkX << 4) + qx * 4, y, (chunkZ << 4) + qz * 4, name);
                        }
                    }
                }
            }
        }
    }

    /**
     * A stubbed block entity as its minimal uncompressed compound: the id
     * and the x, y, z position.
     */
    static byte[] bareNbt(String id, int x, int y, int z) {
        // 48 is only the initial capacity; the stream grows for longer ids.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(48);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Writes an uncompressed NBT compound: an empty root name, a string entry "id", int
            // entries "x", "y" and "z", and a closing end tag. writeUTF supplies the two-byte
            // length prefix that NBT names and strings use.
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(8);
            out.writeUTF("id");
            out.writeUTF(id);
            // Each pair holds the value and which name to write: 0 for x, 1 for y, 2 for z.
            for (int[] coordinate : new int[][] {{x, 0}, {y, 1}, {z, 2}}) {
                out.writeByte(3);
                out.writeUTF(coordinate[1] == 0 ? "x" : coordinate[1] == 1 ? "y" : "z");
                out.writeInt(coordinate[0]);
            }
            out.writeByte(0);
        } catch (IOException cannot) {
            throw new IllegalStateException(cannot);
        }
        return bytes.toByteArray();
    }

    /**
     * One section's sky-light layer: its own when retained, otherwise the
     * bottom layer of the nearest retained section above, repeated through all
     * 16 layers. {@code null} when nothing above carried light.
     */
    static byte[] skyLight(TreeMap<Integer, byte[]> layers, int sectionY) {
        // A retained layer of the section itself is returned as is, not copied.
        byte[] own = layers.get(sectionY);
        if (own != null) {
            return own;
        }
        // higherEntry picks the lowest retained section above, so with layers kept at 5 and 8,
        // section 3 borrows from 5.
        Map.Entry<Integer, byte[]> above = layers.higherEntry(sectionY);
        if (above == null) {
            return null;
        }
        byte[] filled = new byte[LAYER_BYTES];
        for (int layer = 0; layer < 16; layer++) {
            // The first 128 bytes are the bottom 16×16 layer (256 cells, two per byte); repeating
            // them through all 16 layers gives the whole section the light found just above it.
            System.arraycopy(above.getValue(), 0, filled, layer * 128, 128);
        }
        return filled;
    }
}
