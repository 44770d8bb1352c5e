/*
 * Stand-in for a loaded world: a superflat overworld (bedrock at the bottom, two layers of dirt,
 * grass on top, air above) plus every block placed since the start, kept in memory. Chunks count
 * as loaded within two chunks of the spawn or of a player in the world; reading a block of any
 * other chunk loads nothing. As in the game, each tick counts for the chunk every player in the
 * world stands in as inhabited time (advance runs many ticks at once, for tick sprint). Chunk
 * snapshots copy the placed blocks, so they stay as they were when taken. save writes the loaded
 * chunks, every chunk with a placed block and every chunk players stayed in as region files under
 * the world folder through RegionWriter, as the game does on save-all.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * A flat world held in memory.
 */
final class FlatWorld implements World {

    static final int MIN_Y = -64;
    static final int MAX_Y = 320;
    static final int GRASS_Y = -61;
    /** How far around the spawn and each player chunks are loaded, in chunks. */
    static final int VIEW = 2;
    private static final Biome PLAINS = () -> NamespacedKey.minecraft("plains");

    private final StandInServer server;
    private final String name;
    private final File folder;
    /** Placed blocks by packed position. */
    private final Map<Long, String> placed = new ConcurrentHashMap<>();
    /** Ticks players spent in each chunk (the game's InhabitedTime) by chunk key. */
    private final Map<Long, Long> inhabited = new ConcurrentHashMap<>();
    private volatile long time;

    FlatWorld(StandInServer server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
    }

    /** The block at the position: placed, else the flat layers. */
    String stateAt(int x, int y, int z) {
        String set = placed.get(pos(x, y, z));
        if (set != null) {
            return set;
        }
        return flat(y);
    }

    static String flat(int y) {
        if (y == MIN_Y) {
            return "minecraft:bedrock";
        }
        if (y > MIN_Y && y < GRASS_Y) {
            return "minecraft:dirt";
        }
        return y == GRASS_Y ? "minecraft:grass_block[snowy=false]" : "minecraft:air";
    }

    void place(int x, int y, int z, String state) {
        if (y < MIN_Y || y >= MAX_Y) {
            throw new IllegalArgumentException("y " + y + " is outside the world");
        }
        placed.put(pos(x, y, z), state);
    }

    void tick() {
        advance(1);
    }

    /**
     * Runs {@code ticks} ticks' worth of world time at once: the chunk each player in the world
     * stands in counts them as inhabited time.
     */
    void advance(long ticks) {
        time += ticks;
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                Location at = player.getLocation();
                inhabited.merge(chunkKey(at.getBlockX() >> 4, at.getBlockZ() >> 4), ticks, Long::sum);
            }
        }
    }

    private static long pos(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Writes the loaded chunks and those with placed blocks or inhabited time as region files. */
    void save() throws IOException {
        Set<Long> chunks = new LinkedHashSet<>(loadedChunkKeys());
        chunks.addAll(inhabited.keySet());
        for (long position : placed.keySet()) {
            int x = (int) (position >> 38) << 6 >> 6;
            int z = (int) ((position >> 12) & 0x3FFFFFF) << 6 >> 6;
            chunks.add(chunkKey(x >> 4, z >> 4));
        }
        Map<Long, RegionWriter.Column> columns = new HashMap<>();
        for (long key : chunks) {
            int baseX = (int) (key >> 32) << 4;
            int baseZ = (int) key << 4;
            columns.put(key, (x, y, z) -> stateAt(baseX + x, y, baseZ + z));
        }
        RegionWriter.write(new File(folder, "region"), columns, inhabited, MIN_Y, MAX_Y);
    }

    private Set<Long> loadedChunkKeys() {
        Set<Long> keys = new LinkedHashSet<>();
        List<Location> centres = new ArrayList<>();
        centres.add(getSpawnLocation());
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                centres.add(player.getLocation());
            }
        }
        for (Location centre : centres) {
            int cx = centre.getBlockX() >> 4;
            int cz = centre.getBlockZ() >> 4;
            for (int x = cx - VIEW; x <= cx + VIEW; x++) {
                for (int z = cz - VIEW; z <= cz + VIEW; z++) {
                    keys.add(chunkKey(x, z));
                }
            }
        }
        return keys;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getMinHeight() {
        return MIN_Y;
    }

    @Override
    public int getMaxHeight() {
        return MAX_Y;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loadedChunkKeys().contains(chunkKey(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return new FlatChunk(x, z);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        List<Chunk> chunks = new ArrayList<>();
        for (long key : loadedChunkKeys()) {
            chunks.add(new FlatChunk((int) (key >> 32), (int) key));
        }
        return chunks.toArray(new Chunk[0]);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> entities = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                entities.add(player);
            }
        }
        return entities;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        String state = stateAt(x, y, z);
        return () -> data(state);
    }

    static BlockData data(String state) {
        return () -> state;
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft("overworld");
    }

    @Override
    public long getFullTime() {
        return time;
    }

    @Override
    public long getSeed() {
        return 0L;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, GRASS_Y + 1, 0.5);
    }

    /** A chunk of the world. */
    private final class FlatChunk implements Chunk {
        private final int x;
        private final int z;

        FlatChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public boolean isEntitiesLoaded() {
            return true;
        }

        @Override
        public Entity[] getEntities() {
            List<Entity> inside = new ArrayList<>();
            for (Entity entity : FlatWorld.this.getEntities()) {
                Location at = entity.getLocation();
                if (at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) {
                    inside.add(entity);
                }
            }
            return inside.toArray(new Entity[0]);
        }

        @Override
        public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome,
                                              boolean includeBiomeTempRain) {
            // The placed blocks of this chunk, copied now.
            Map<Long, String> copy = new HashMap<>();
            for (int bx = 0; bx < 16; bx++) {
                for (int bz = 0; bz < 16; bz++) {
                    for (int y = MIN_Y; y < MAX_Y; y++) {
                        String set = placed.get(pos((x << 4) + bx, y, (z << 4) + bz));
                        if (set != null) {
                            copy.put(pos(bx, y, bz), set);
                        }
                    }
                }
            }
            return new ChunkSnapshot() {
                @Override
                public int getX() {
                    return x;
                }

                @Override
                public int getZ() {
                    return z;
                }

                @Override
                public String getWorldName() {
                    return name;
                }

                @Override
                public BlockData getBlockData(int bx, int y, int bz) {
                    String set = copy.get(pos(bx, y, bz));
                    return data(set != null ? set : flat(y));
                }

                @Override
                public Biome getBiome(int bx, int y, int bz) {
                    return includeBiome ? PLAINS : null;
                }

                @Override
                public boolean isSectionEmpty(int sy) {
                    int bottom = MIN_Y + sy * 16;
                    if (bottom <= GRASS_Y) {
                        return false;
                    }
                    for (long key : copy.keySet()) {
                        int y = (int) (key & 0xFFF) << 20 >> 20;
                        if (y >= bottom && y < bottom + 16) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }
}
