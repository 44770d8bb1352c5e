/*
 * Reads the blocks around a player for an event's "surroundings". of reads the live world and so
 * must run on the thread that owns the player, as the death and advancement events do. capture
 * instead copies the chunks around the player into snapshots right away (on that same thread) and
 * leaves the walk over the cube to scan, which SceneWaits calls later on its own thread, so the
 * server thread only pays for the copies. Chunks that are not loaded are never loaded: their
 * blocks read as unknown.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.SceneCapture;
import eu.mc.sync.logic.services.scene.Surroundings;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The surroundings of a player on a Bukkit server.
 */
final class BukkitSurroundings {
    /** Half the side of the cube read around the player, in blocks. */
    static final int RADIUS = 4;

    private BukkitSurroundings() {}

    /** The surroundings read now from the live world; null when the player is in no world. */
    static Surroundings of(Player player) {
        Location at = player.getLocation();
        World world = at == null ? null : at.getWorld();
        if (world == null) return null;
        return Surroundings.read(world.getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ(), RADIUS,
                (x, y, z) -> y < world.getMinHeight() || y >= world.getMaxHeight()
                        || !world.isChunkLoaded(x >> 4, z >> 4) ? null
                        : world.getBlockAt(x, y, z).getBlockData().getAsString());
    }

    /** The chunks around the player copied now, to be scanned later; null when the player is in no world. */
    static SceneCapture capture(Player player) {
        Location at = player.getLocation();
        World world = at == null ? null : at.getWorld();
        if (world == null) return null;
        int x = at.getBlockX();
        int y = at.getBlockY();
        int z = at.getBlockZ();
        Map<Long, ChunkSnapshot> chunks = new HashMap<>();
        for (int cx = (x - RADIUS) >> 4; cx <= (x + RADIUS) >> 4; cx++) {
            for (int cz = (z - RADIUS) >> 4; cz <= (z + RADIUS) >> 4; cz++) {
                if (world.isChunkLoaded(cx, cz)) {
                    chunks.put(key(cx, cz), world.getChunkAt(cx, cz).getChunkSnapshot(false, false, false));
                }
            }
        }
        return new Copied(world.getName(), x, y, z, world.getMinHeight(), world.getMaxHeight(), chunks);
    }

    private static long key(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** Chunk snapshots taken on the owning thread, read on any thread. */
    private record Copied(String world, int x, int y, int z, int minY, int maxY,
                          Map<Long, ChunkSnapshot> chunks) implements SceneCapture {
        @Override
        public boolean ready() {
            // The snapshots were taken when the capture was made.
            return true;
        }

        @Override
        public Surroundings scan() {
            return Surroundings.read(world, x, y, z, RADIUS, (bx, by, bz) -> {
                ChunkSnapshot chunk = chunks.get(key(bx >> 4, bz >> 4));
                return chunk == null || by < minY || by >= maxY ? null
                        : chunk.getBlockData(bx & 15, by, bz & 15).getAsString();
            });
        }
    }
}
