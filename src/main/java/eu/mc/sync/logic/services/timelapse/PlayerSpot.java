/*
 * Immutable value holding a player's block position in a world, whether the player was seen there,
 * and an idle time that may be IDLE_UNKNOWN.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * Where one player stands, whether the player was seen, and how long the player has been idle.
 */
public final class PlayerSpot {

    /**
     * The idle time of a spot whose idle time is not known.
     */
    public static final long IDLE_UNKNOWN = -1L;

    private final String world;
    private final int x;
    private final int y;
    private final int z;
    private final boolean seen;
    private final long idleMillis;

    /**
     * A spot made this way counts as seen, with unknown idle time.
     */
    public PlayerSpot(final String world, final int x, final int y, final int z) {
        this(world, x, y, z, true, IDLE_UNKNOWN);
    }

    /**
     * The idleSinceMillis argument is stored unchanged and returned by idleMillis.
     */
    public PlayerSpot(final String world, final int x, final int y, final int z, final boolean seen,
                      final long idleSinceMillis) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seen = seen;
        this.idleMillis = idleSinceMillis;
    }

    public String world() {
        return this.world;
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }

    public int z() {
        return this.z;
    }

    /**
     * The arithmetic shift floors negative coordinates, so x -1 lies in chunk -1 and x -17 in
     * chunk -2.
     */
    public int chunkX() {
        return this.x >> 4;
    }

    public int chunkZ() {
        return this.z >> 4;
    }

    /**
     * Whether the player was seen at this spot.
     */
    public boolean isSeen() {
        return this.seen;
    }

    /**
     * How long the player has been idle, or {@link #IDLE_UNKNOWN}.
     */
    public long idleMillis() {
        return this.idleMillis;
    }
}
