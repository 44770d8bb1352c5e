/*
 * A scan of the blocks around a player that the platform has started and that may need a few
 * ticks before it can be read, for example while chunk snapshots are taken on the player's own
 * thread. SceneWaits polls ready once per tick and calls scan once: when ready answers true, or at
 * the latest when its wait runs out, so scan must answer with whatever it has by then.
 */
package eu.mc.sync.logic.services.scene;

/**
 * A pending capture of a player's surroundings.
 */
public interface SceneCapture {

    /** Whether {@link #scan()} can answer now without waiting. */
    boolean ready();

    /** The surroundings as far as they were captured; null when nothing could be read. */
    Surroundings scan();
}
