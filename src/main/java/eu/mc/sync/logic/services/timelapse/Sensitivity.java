/*
 * The auto-detection thresholds for each sensitivity level from 1 (only large, long-used builds)
 * to 10 (small or short-lived builds too). A higher level lowers every bar: the built blocks a
 * chunk needs to join a group, the chunks and built blocks a group needs, the minutes players
 * must have spent there, and the built blocks a ring chunk needs to be pulled into a growing area.
 */
package eu.mc.sync.logic.services.timelapse;

/**
 * The detection thresholds of one sensitivity level.
 */
record Sensitivity(int builtToBelong, int minChunks, int builtInGroup, int minMinutes, int builtPerChunk) {

    /** One row per level, level 1 first. */
    private static final Sensitivity[] LEVELS = {
            new Sensitivity(160, 5, 4000, 600, 120),
            new Sensitivity(120, 4, 3000, 420, 90),
            new Sensitivity(90, 4, 2000, 300, 70),
            new Sensitivity(70, 3, 1400, 200, 55),
            new Sensitivity(50, 3, 1000, 120, 40),
            new Sensitivity(40, 2, 700, 90, 30),
            new Sensitivity(30, 2, 450, 60, 24),
            new Sensitivity(20, 1, 300, 40, 16),
            new Sensitivity(14, 1, 180, 25, 12),
            new Sensitivity(8, 1, 100, 15, 8),
    };

    /** The thresholds of a level; levels outside 1..10 take the nearest one. */
    static Sensitivity of(int level) {
        return LEVELS[Math.max(1, Math.min(LEVELS.length, level)) - 1];
    }

    /**
     * The lowest minMinutes of any level: stays shorter than this can never count, whatever the
     * level is set to later, so the stay index need not keep them.
     */
    static int leastMinutes() {
        int least = Integer.MAX_VALUE;
        for (Sensitivity level : LEVELS) {
            least = Math.min(least, level.minMinutes);
        }
        return least;
    }
}
