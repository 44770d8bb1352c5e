/*
 * Turns a Bukkit chunk snapshot into the timelapse's ChunkBlocks, through the loader-independent
 * chunk reader ModLoaderWorlds: each 16-block section of the height range is one slot, skipped
 * when the snapshot says it holds only air, and each block is read by its state text, which the
 * builder interns (air included, which it leaves out). The detailed read also hands the sections
 * to ChunkDetails as biome sources, read four blocks apart from the snapshot, together with the
 * block entities and entities BukkitNbt copied, which keep their tag bytes.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.timelapse.ChunkBlocks;
import eu.mc.sync.logic.services.timelapse.ChunkDetails;
import eu.mc.sync.logic.services.timelapse.ModLoaderWorlds;

import org.bukkit.ChunkSnapshot;
import org.bukkit.block.Biome;

/**
 * Reads chunk snapshots into ChunkBlocks.
 */
final class BukkitChunkSnapshots {

    private BukkitChunkSnapshots() {}

    /** One section of a snapshot: the snapshot and the section's lowest block height. */
    private record Section(ChunkSnapshot snapshot, int bottom) {}

    /** Reads sections by state text; the builder tells air apart when interning. */
    private static final ModLoaderWorlds.Sections<Section, String> STATES = new ModLoaderWorlds.Sections<>() {
        @Override
        public String stateAt(Section section, int x, int y, int z) {
            return section.snapshot().getBlockData(x, section.bottom() + y, z).getAsString();
        }

        @Override
        public boolean isAir(String state) {
            // ChunkBlocks.Builder gives air states no palette index, so nothing needs telling here.
            return false;
        }

        @Override
        public String name(String state) {
            return state;
        }
    };

    /** Biomes from the snapshot, and the tag bytes of the copied block entities and entities. */
    private static final ChunkDetails.Reader<Object, Biome, Object> DETAILS = new ChunkDetails.Reader<>() {
        @Override
        public Biome biomeAt(Object section, int quartX, int quartY, int quartZ) {
            Section at = (Section) section;
            return at.snapshot().getBiome(quartX * 4, at.bottom() + quartY * 4, quartZ * 4);
        }

        @Override
        public String biomeName(Biome biome) {
            return biome.getKey().toString();
        }

        @Override
        public byte[] nbt(Object source) {
            return BukkitNbt.bytes(source);
        }
    };

    /** The blocks of the chunk between {@code fromY} (inclusive) and {@code toY} (exclusive). */
    static ChunkBlocks read(ChunkSnapshot snapshot, int chunkX, int chunkZ, int fromY, int toY, int worldMinY) {
        return ModLoaderWorlds.read(sections(snapshot, chunkX, chunkZ, fromY, toY, worldMinY), STATES);
    }

    /**
     * The blocks with biomes and, when {@code details} holds them, block entities and entities.
     * {@code details} may be null: then only the biomes are added.
     */
    static ChunkBlocks read(ChunkSnapshot snapshot, ChunkDetails.Copy<Object, Object> details, int chunkX, int chunkZ,
                            int fromY, int toY, int worldMinY) {
        ChunkDetails.Copy<Object, Object> copy = details != null ? details
                : new ChunkDetails.Copy<Object, Object>(fromY >> 4, (toY - 1) >> 4);
        for (int section = fromY >> 4; section <= (toY - 1) >> 4; section++) {
            copy.biomes(section, new Section(snapshot, section << 4));
        }
        return ModLoaderWorlds.read(sections(snapshot, chunkX, chunkZ, fromY, toY, worldMinY), STATES, copy, DETAILS);
    }

    private static ModLoaderWorlds.ChunkCopy<Section> sections(ChunkSnapshot snapshot, int chunkX, int chunkZ,
                                                              int fromY, int toY, int worldMinY) {
        ModLoaderWorlds.ChunkCopy<Section> copy = new ModLoaderWorlds.ChunkCopy<>(chunkX, chunkZ, fromY, toY);
        for (int section = copy.firstSection(); section <= copy.lastSection(); section++) {
            // Bukkit counts sections from the bottom of the world, not from y 0.
            if (!snapshot.isSectionEmpty(section - (worldMinY >> 4))) {
                copy.put(section, new Section(snapshot, section << 4));
            }
        }
        return copy;
    }
}
