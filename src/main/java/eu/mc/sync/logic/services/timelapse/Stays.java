/*
 * Answers, per chunk, how long players have stayed around it and when that was last seen; NONE
 * answers zero for both, which means nothing known.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * What is known about where players have stayed, per chunk.
 */
interface Stays {
    /** Game ticks in one minute. */
    long TICKS_PER_MINUTE = 1200;

    /** Knows no stays at all. */
    Stays NONE = new Stays() {
        @Override
        public long ticks(ChunkKey chunk) {
            return 0;
        }

        @Override
        public long seenMillis(ChunkKey chunk) {
            return 0;
        }
    };

    /** Ticks stayed around {@code chunk}, or 0 where nothing is known. */
    long ticks(ChunkKey chunk);

    /** When those ticks were last seen, in millis. Zero: unknown. */
    long seenMillis(ChunkKey chunk);
}
