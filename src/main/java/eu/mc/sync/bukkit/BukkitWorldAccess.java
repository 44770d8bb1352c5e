/*
 * Gives the timelapse and scene services a read-only view of Bukkit worlds and players behind the
 * WorldAccess interface. A null or unknown world name yields null, an empty list or 0, depending
 * on the method. Reads that touch live state are moved onto the thread that owns it. eachPlayer
 * runs player reads per player on Folia, or as one batch on the primary thread elsewhere. snapshot
 * schedules each chunk read at the chunk's own location. Chunks that are not loaded are reported
 * as absent rather than loaded. Results reach the caller as records built from what the owning
 * thread read.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.Surroundings;
import eu.mc.sync.logic.services.timelapse.ChunkBlocks;
import eu.mc.sync.logic.services.timelapse.ChunkDetails;
import eu.mc.sync.logic.services.timelapse.PlayerLook;
import eu.mc.sync.logic.services.timelapse.PlayerSpot;
import eu.mc.sync.logic.services.timelapse.SkinTextures;
import eu.mc.sync.logic.services.timelapse.WorldAccess;
import eu.mc.sync.platform.MainThread;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerTextures;

/**
 * Read-only access to the server's worlds and players. Player reads and
 * {@link #readChunk}/{@link #loadedChunks} run on the server thread that owns
 * what they read (on Folia, the player's or region's own thread).
 */
public final class BukkitWorldAccess implements WorldAccess {

    /**
     * The plugin whose server is queried; it is also passed to every ServerThread scheduling call.
     */
    private final Plugin plugin;

    public BukkitWorldAccess(Plugin plugin) { this.plugin = plugin; }

    @Override
    public List<String> worlds() {
        // Names follow the order getWorlds lists them, in a new list on every call.
        List<String> names = new ArrayList<String>();
        for (World world : plugin.getServer().getWorlds()) names.add(world.getName());
        return names;
    }

    @Override
    public int[] heightRange(String world) {
        // A null name and an unknown world both give null rather than an array; otherwise the pair
        // is the world's minimum and maximum height as Bukkit reports them.
        World found = world == null ? null : plugin.getServer().getWorld(world);
        if (found == null) return null;
        return new int[] { found.getMinHeight(), found.getMaxHeight() };
    }

    @Override
    public List<PlayerSpot> playerSpots() {
        // spotOf returns null for players that must not be reported, and eachPlayer drops nulls,
        // so the list holds only online, non-NPC players standing in a world.
        return eachPlayer(new Function<Player, PlayerSpot>() {
            @Override
            public PlayerSpot apply(Player player) { return spotOf(player); }
        });
    }

    @Override
    public List<PlayerLook> playerLooks(String worldName) {
        final World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        // An unknown world gives an empty list here, unlike heightRange, which gives null.
        if (world == null) return new ArrayList<PlayerLook>();
        List<PlayerLook> looks = new ArrayList<PlayerLook>();
        // seenIn runs on each player's owning thread and captures everything into a Seen; each
        // PlayerLook, including the equipment conversion, is then built on the calling thread from
        // that record.
        for (Seen player : eachPlayer(new Function<Player, Seen>() {
            @Override
            public Seen apply(Player candidate) { return seenIn(world, candidate); }
        })) {
            SkinTextures skin = player.skin();
            looks.add(new PlayerLook(world.getName(), player.x(), player.y(), player.z(),
                    player.yaw(), player.pitch(), skin.url(), skin.slim(), player.pose(),
                    BukkitNbt.equipment(world, player.worn()), player.uuid()));
        }
        return looks;
    }

    /**
     * Holds what was read on the player's thread, so building a PlayerLook no longer needs the
     * live Player.
     */
    private record Seen(double x, double y, double z, float yaw, float pitch,
                        SkinTextures skin, String pose, Map<String, Object> worn, int[] uuid) {}

    private static Seen seenIn(World world, Player player) {
        PlayerSpot spot = spotOf(player);
        Location location = player.getLocation();
        // Null drops the player: one spotOf rejects, one marked not seen (spectator or vanished),
        // or one standing in a different world from the one asked for.
        if (spot == null || !spot.isSeen() || !world.equals(location.getWorld())) return null;
        // LinkedHashMap keeps the slot order mainhand, offhand, head, chest, legs, feet for
        // whatever reads worn later.
        Map<String, Object> worn = new LinkedHashMap<String, Object>();
        EntityEquipment equipment = player.getEquipment();
        wear(worn, "mainhand", equipment.getItemInMainHand());
        wear(worn, "offhand", equipment.getItemInOffHand());
        wear(worn, "head", equipment.getHelmet());
        wear(worn, "chest", equipment.getChestplate());
        wear(worn, "legs", equipment.getLeggings());
        wear(worn, "feet", equipment.getBoots());
        return new Seen(location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch(), skinOf(player), poseOf(player.getPose()),
                worn, uuidInts(player.getUniqueId()));
    }

    /** The UUID as the entity compound expects it: four 32-bit ints, MSB first. */
    static int[] uuidInts(UUID uuid) {
        long high = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();
        // The int casts keep the low 32 bits, so for most-significant bits 0x0123456789ABCDEF the
        // first two ints are 0x01234567 and 0x89ABCDEF.
        return new int[] { (int) (high >> 32), (int) high, (int) (low >> 32), (int) low };
    }

    /** Record a copy of the item in its slot; items that give no copy are skipped. */
    private static void wear(Map<String, Object> worn, String slot, ItemStack item) {
        Object copy = BukkitNbt.itemCopy(item);
        if (copy != null) worn.put(slot, copy);
    }

    private static SkinTextures skinOf(Player player) {
        // Any runtime failure while reading the profile, like a missing skin URL, yields
        // SkinTextures.NONE; the skin counts as slim only when the model is exactly SLIM.
        try {
            PlayerTextures textures = player.getPlayerProfile().getTextures();
            URL skin = textures.getSkin();
            return skin == null ? SkinTextures.NONE
                    : new SkinTextures(skin.toString(), textures.getSkinModel() == PlayerTextures.SkinModel.SLIM);
        } catch (RuntimeException noProfile) {
            return SkinTextures.NONE;
        }
    }

    /** Bukkit's SNEAKING pose is named "crouching"; other poses keep their lowercased name. */
    static String poseOf(Pose pose) {
        return pose == Pose.SNEAKING ? "crouching" : pose.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Applies read to every online player on the thread that owns that player and returns the
     * non-null results. On a non-Folia primary thread it reads directly. Off that thread on a
     * non-Folia server, it hands the whole batch to the primary thread. On Folia, each player gets
     * a task of its own.
     */
    private <T> List<T> eachPlayer(final Function<Player, T> read) {
        // onMainThread is always false on Folia, so this direct route runs only on a non-Folia
        // server's primary thread.
        if (onMainThread()) return readAll(new ArrayList<Player>(plugin.getServer().getOnlinePlayers()), read);
        if (!ServerThread.isFolia()) {
            return onMainThreadReadAll(read);
        }
        List<Player> online = new ArrayList<Player>(plugin.getServer().getOnlinePlayers());
        // With nobody online there are no tasks to schedule and nothing to wait for.
        if (online.isEmpty()) return new ArrayList<T>();
        final Queue<T> results = new ConcurrentLinkedQueue<T>();
        // One count per player; each player's count must be taken down by the task, by gone or by
        // the catch below, or the await sits out its full five seconds.
        final CountDownLatch answered = new CountDownLatch(online.size());
        // Passed to ServerThread.runFor as a second callback; it only counts the latch down and
        // adds no result.
        final Runnable gone = new Runnable() {
            @Override
            public void run() { answered.countDown(); }
        };
        for (final Player player : online) {
            try {
                ServerThread.runFor(plugin, player, new Runnable() {
                    @Override
                    public void run() {
                        // The finally counts down even when read throws, so one failing player
                        // cannot make the caller wait out the timeout.
                        try {
                            T result = read.apply(player);
                            if (result != null) results.add(result);
                        } finally {
                            answered.countDown();
                        }
                    }
                }, gone);
            } catch (RuntimeException refused) {
                // When scheduling throws, no task will ever count this player down, so it is done
                // here.
                answered.countDown();
            }
        }
        try {
            // Waits at most five seconds and then returns what has arrived; a task finishing later
            // still adds to the queue, but not to the list copied below.
            answered.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; the results gathered so far are still
            // returned.
            Thread.currentThread().interrupt();
        }
        return new ArrayList<T>(results);
    }

    private <T> List<T> onMainThreadReadAll(final Function<Player, T> read) {
        // All players are read in one task on the primary thread, passing 5 as the bound
        // MainThread.read takes; a null answer becomes an empty list.
        List<T> results = MainThread.read(mainThread(), new Callable<List<T>>() {
            @Override
            public List<T> call() {
                return readAll(new ArrayList<Player>(plugin.getServer().getOnlinePlayers()), read);
            }
        }, 5);
        return results != null ? results : new ArrayList<T>();
    }

    private static <T> List<T> readAll(List<Player> online, Function<Player, T> read) {
        List<T> results = new ArrayList<T>();
        for (Player player : online) {
            T result = read.apply(player);
            if (result != null) results.add(result);
        }
        return results;
    }

    /**
     * Null for an offline player, one carrying "NPC" metadata, or one whose location has no world;
     * otherwise block coordinates, whether the player may be shown, and the idle time.
     */
    static PlayerSpot spotOf(Player player) {
        if (!player.isOnline() || player.hasMetadata("NPC")) return null;
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) return null;
        // Spectators and vanished players are still reported but marked not seen, which seenIn
        // uses to leave them out of looks.
        boolean seen = player.getGameMode() != GameMode.SPECTATOR && !BukkitPlatformAdapter.isVanished(player);
        return new PlayerSpot(world.getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                seen, idleMillis(player));
    }

    /**
     * Looked up once when the class loads; null when Player has no getIdleDuration method.
     */
    private static final java.lang.reflect.Method IDLE_DURATION = idleDuration();

    private static java.lang.reflect.Method idleDuration() {
        try {
            return Player.class.getMethod("getIdleDuration");
        } catch (NoSuchMethodException spigot) {
            return null;
        }
    }

    private static long idleMillis(Player player) {
        // -1 means unknown: no such method, a failed call, or a result that is not a Duration.
        if (IDLE_DURATION == null) return -1L;
        try {
            Object idle = IDLE_DURATION.invoke(player);
            return idle instanceof Duration ? ((Duration) idle).toMillis() : -1L;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1L;
        }
    }

    @Override
    public ChunkBlocks readChunk(String worldName, int chunkX, int chunkZ, int minY, int maxY) {
        return readChunk(worldName, chunkX, chunkZ, minY, maxY, Detail.BLOCKS);
    }

    @Override
    public ChunkBlocks readChunk(String worldName, int chunkX, int chunkZ, int minY, int maxY, Detail detail) {
        World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        if (world == null) return null;
        int worldMinY = world.getMinHeight();
        // The requested Y range is cut to the world's: minY -100 and maxY 400 in a world spanning
        // -64 to 320 give from -64 and to 320; an empty or inverted range gives null.
        int from = Math.max(minY, worldMinY);
        int to = Math.min(maxY, world.getMaxHeight());
        if (from >= to) return null;
        Taken taken = snapshot(world, chunkX, chunkZ, detail, from, to);
        if (taken == null) return null;    // not loaded: omit, never load it
        // A BLOCKS read uses the snapshot alone; other details also pass taken.saved(), which is
        // null unless detail is FULL.
        return detail == Detail.BLOCKS
                ? BukkitChunkSnapshots.read(taken.snapshot(), chunkX, chunkZ, from, to, worldMinY)
                : BukkitChunkSnapshots.read(taken.snapshot(), taken.saved(), chunkX, chunkZ, from, to, worldMinY);
    }

    /** The chunk snapshot plus, for a {@link Detail#FULL} read, the copied NBT details. */
    private record Taken(ChunkSnapshot snapshot, ChunkDetails.Copy<Object, Object> saved) {}

    @Override
    public long[] loadedChunks(String worldName, int regionX, int regionZ) {
        final World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        if (world == null) return null;    // unknown world
        // The array comes from WorldAccess.noneLoaded and is filled through
        // WorldAccess.markLoaded; the same array is returned.
        final long[] chunks = WorldAccess.noneLoaded();
        // On Folia the loop runs on the calling thread without scheduling; elsewhere it runs as
        // one primary-thread task.
        if (ServerThread.isFolia()) {
            markLoaded(world, regionX, regionZ, chunks);
            return chunks;
        }
        return MainThread.read(mainThread(), new Callable<long[]>() {
            @Override
            public long[] call() {
                markLoaded(world, regionX, regionZ, chunks);
                return chunks;
            }
        }, 5);
    }

    private static void markLoaded(World world, int regionX, int regionZ, long[] chunks) {
        // A region is 32 by 32 chunks, so region (-1, 2) covers chunk x -32 to -1 and z 64 to 95,
        // which means 1024 isChunkLoaded checks.
        int baseX = regionX * REGION_CHUNKS;
        int baseZ = regionZ * REGION_CHUNKS;
        for (int x = baseX; x < baseX + REGION_CHUNKS; x++) {
            for (int z = baseZ; z < baseZ + REGION_CHUNKS; z++) {
                if (world.isChunkLoaded(x, z)) WorldAccess.markLoaded(chunks, x, z);
            }
        }
    }

    /** Snapshot one chunk, or null when it is not loaded (never loads it). */
    private Taken snapshot(final World world, final int chunkX, final int chunkZ,
                           final Detail detail, final int minY, final int maxY) {
        // The scheduler posts the task to the thread owning the chunk through ServerThread.runAt,
        // and reports onMainThread as isMainThread to MainThread.read.
        return MainThread.read(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) { ServerThread.runAt(plugin, world, chunkX, chunkZ, task); }

            @Override
            public boolean isMainThread() { return onMainThread(); }
        }, new Callable<Taken>() {
            @Override
            public Taken call() {
                // The loaded check comes first because getChunkAt would load a chunk that is not
                // loaded.
                if (!world.isChunkLoaded(chunkX, chunkZ)) return null;
                Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                // The flags are includeMaxBlockY, includeBiome and includeBiomeTempRain, so biomes
                // are captured for every detail except BLOCKS.
                ChunkSnapshot snapshot = chunk.getChunkSnapshot(false,
                        detail != Detail.BLOCKS, false);
                return new Taken(snapshot,
                        detail != Detail.FULL ? null : BukkitNbt.copy(world, chunk, minY, maxY));
            }
        }, READ_TIMEOUT_SECONDS);
    }

    /** "minecraft:overworld"-style vanilla id, or null for an unknown world. */
    @Override
    public String dimension(String worldName) {
        World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        if (world == null) return null;
        // The three vanilla environments map to fixed ids; any other environment falls back to the
        // world's namespaced key.
        switch (world.getEnvironment()) {
            case NORMAL: return "minecraft:overworld";
            case NETHER: return "minecraft:the_nether";
            case THE_END: return "minecraft:the_end";
            default: return world.getKey().toString();
        }
    }

    /** The total game time, 0 when unknown. */
    @Override
    public long gameTime(String worldName) {
        // Any runtime failure during the lookup also reads as 0.
        try {
            World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
            return world == null ? 0L : world.getFullTime();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** The biome zoom seed derived from the world seed, 0 when unknown. */
    @Override
    public long biomeZoomSeed(String worldName) {
        try {
            World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
            return world == null ? 0L : eu.mc.sync.logic.services.timelapse.region.WorldSeed.obfuscate(world.getSeed());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** This server's tick time in milliseconds. */
    @Override
    public double tickMillis() {
        return BukkitTickTime.millis(plugin.getServer());
    }

    /** The dimension's region folder, or null for an unknown world or one without a folder. */
    @Override
    public Path regionFolder(String worldName) {
        World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
        File folder = world == null ? null : world.getWorldFolder();
        if (folder == null) return null;
        // Nether worlds pass DIM-1 and end worlds DIM1 as the nested folder to try; the overworld
        // passes null and so always gets the plain folder.
        return regionFolder(folder.toPath(),
                world.getEnvironment() == World.Environment.NETHER ? "DIM-1"
                        : world.getEnvironment() == World.Environment.THE_END ? "DIM1" : null);
    }

    @Override
    public int[] spawn(String worldName) {
        // The result is block X and Z with no Y; any runtime failure gives null.
        try {
            World world = worldName == null ? null : plugin.getServer().getWorld(worldName);
            Location spawn = world == null ? null : world.getSpawnLocation();
            return spawn == null ? null : new int[] { spawn.getBlockX(), spawn.getBlockZ() };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The block state as the server spells it. When the server rejects the
     * state, the bare id is tried instead; null when that fails too, or when
     * there were no properties to drop.
     */
    @Override
    public String spellState(String id, String[] names, String[] values) {
        try {
            // The state text from Surroundings.state is parsed by createBlockData and printed back
            // with getAsString, so the answer uses the server's spelling.
            return plugin.getServer().createBlockData(Surroundings.state(id, names, values)).getAsString();
        } catch (IllegalArgumentException unknown) {
            try {
                return names.length == 0 ? null
                        : plugin.getServer().createBlockData(id).getAsString();
            } catch (IllegalArgumentException noSuchBlock) {
                return null;
            }
        }
    }

    /**
     * The world folder's region folder; for a nether or end world without one,
     * its dimension folder's region folder when that exists.
     */
    static Path regionFolder(Path worldFolder, String oldDimension) {
        Path plain = worldFolder.resolve(REGION);
        // Example: a nether world folder w with no w/region, but with a w/DIM-1/region directory,
        // yields the nested path; when neither exists, the plain path is still returned.
        if (oldDimension != null && !Files.isDirectory(plain)) {
            Path nested = worldFolder.resolve(oldDimension).resolve(REGION);
            return Files.isDirectory(nested) ? nested : plain;
        }
        return plain;
    }

    private static final String REGION = "region";

    /**
     * A scheduler that posts tasks through ServerThread.run and reports onMainThread as
     * isMainThread.
     */
    private MainThread.Scheduler mainThread() {
        return new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) { ServerThread.run(plugin, task); }

            @Override
            public boolean isMainThread() { return onMainThread(); }
        };
    }

    private boolean onMainThread() {
        // Always false on Folia, so every read there goes through a scheduler, even from a server
        // thread.
        return !ServerThread.isFolia() && plugin.getServer().isPrimaryThread();
    }
}
