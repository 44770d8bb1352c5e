/*
 * Holds an area as a world name, a box and the evidence measurements, with score, chunk and built
 * counts all read from that evidence. toJson writes them as one JSON object, including the three
 * point parts of the score. reason sorts the area by its chunk and built counts against the
 * thresholds of sensitivity 4. incomplete makes a copy that differs only in the complete flag.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * A worthy area together with the evidence its score is made of.
 */
public final class Candidate {

    /** A single build chunk. */
    public static final String SINGLE_BUILD = "single_build";

    /** Several linked build chunks. */
    public static final String SETTLEMENT = "settlement";

    /** A settlement that meets the thresholds of sensitivity 4. */
    public static final String TOWN = "town";

    /**
     * The score and the measurements it is made of. Score, chunk count and built count are functions
     * of these and cannot diverge from them.
     */
    record Evidence(int chunks, int built, long inhabitedMinutes, long activeMinutes, long lastSeen, int builtPoints, int stayPoints, int recentPoints) {

        int score() {
            // Example: 40 built points, 25 stay points and 10 recent points give a score of 75.
            return builtPoints + stayPoints + recentPoints;
        }
    }

    private final String world;
    private final Box box;
    private final Evidence evidence;
    private final boolean complete;

    Candidate(String world, Box box, Evidence evidence, boolean complete) {
        this.world = world;
        this.box = box;
        this.evidence = evidence;
        this.complete = complete;
    }

    /** The same area marked as not complete. */
    Candidate incomplete() {
        return new Candidate(world, box, evidence, false);
    }

    JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("world", world);
        box.putCorners(object);
        object.addProperty("score", score());
        object.addProperty("chunks", evidence.chunks());
        object.addProperty("built", evidence.built());
        // Always written as an empty string.
        object.addProperty("name", "");
        object.addProperty("reason", reason());
        object.addProperty("inhabitedMinutes", evidence.inhabitedMinutes());
        object.addProperty("activeMinutes", evidence.activeMinutes());
        // A lastSeen of zero or below is left out of the object.
        if (evidence.lastSeen() > 0) {
            object.addProperty("lastSeen", evidence.lastSeen());
        }
        // The parts of the score, so that the record explains its own ranking.
        JsonObject parts = new JsonObject();
        parts.addProperty("built", evidence.builtPoints());
        parts.addProperty("stay", evidence.stayPoints());
        parts.addProperty("recent", evidence.recentPoints());
        object.add("scoreParts", parts);
        object.addProperty("complete", complete);
        return object;
    }

    public String world() {
        return world;
    }

    public Box box() {
        return box;
    }

    public int score() {
        return evidence.score();
    }

    public int chunks() {
        return evidence.chunks();
    }

    public int built() {
        return evidence.built();
    }

    /** The measurements behind score, chunk and built count. */
    Evidence evidence() {
        return evidence;
    }

    public boolean complete() {
        return complete;
    }

    public String reason() {
        // Exactly one chunk is always a single build, whatever the thresholds; beyond that, a town
        // needs both the chunk count and the built count to reach the sensitivity 4 thresholds,
        // and missing either gives a settlement.
        if (evidence.chunks() == 1) {
            return SINGLE_BUILD;
        }
        Sensitivity town = Sensitivity.of(4);
        return evidence.chunks() >= town.minChunks() && evidence.built() >= town.builtInGroup() ? TOWN : SETTLEMENT;
    }
}
