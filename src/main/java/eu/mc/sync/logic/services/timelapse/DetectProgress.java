/*
 * Combines a detection run's region scan progress, work totals, pending chunks and candidate count
 * into one status. phase derives the current stage from these in a fixed order, phasePercent picks
 * the matching measure, and toJson reports both along with the raw numbers.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * The progress of a detection run as reported in JSON: how far the reading has come, and in
 * which phase. "done" means nothing is running.
 */
record DetectProgress(RegionScan.Progress regions, RegionScan.Work work, int chunksPending,
                      int chunksWanted, Count count, boolean candidatesReady, long etaSeconds,
                      boolean files) {
    /**
     * An ETA of -1 means none, so NONE never reports etaSeconds.
     */
    static final DetectProgress NONE = new DetectProgress(RegionScan.Progress.NONE,
            RegionScan.Work.NONE, 0, 0, Count.NONE, false, -1, false);
    static final String NEAR = "near";
    static final String SURVEY = "survey";
    static final String FAR = "far";
    static final String DONE = "done";

    //how far the current count of the candidate chunks has come
    record Count(int size, int left, boolean last) {
        static final Count NONE = new Count(0, 0, false);

        int percent() {
            // For example, a size of 40 with 10 left gives 75; an empty count reads as complete.
            return size <= 0 ? 100 : (size - left) * 100 / size;
        }
    }

    boolean running() {
        // Still running while regions remain or chunks are pending, even after every region is
        // scanned.
        return !regions.isDone() || chunksPending > 0;
    }

    String phase() {
        if (!running()) {
            return "done";
        }
        if (!regions.isNearDone()) {
            return "near";
        }
        //the candidates are counted before the far phase is reported
        if (!candidatesReady) {
            return "survey";
        }
        // While the last count runs after the far scan, the phase reads as survey again.
        return count.last() ? "survey" : "far";
    }

    int phasePercent() {
        // The case labels are the same strings phase returns and the constants hold; changing one
        // requires changing the others.
        return switch (phase()) {
            case "near" -> work.nearPercent();
            //the survey measures itself by its count
            case "survey" -> count.percent();
            case "far" -> work.farPercent();
            default -> 100;
        };
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("running", running());
        json.addProperty("phase", phase());
        json.addProperty("percent", work.percent());
        //the current phase's own bar
        json.addProperty("phasePercent", phasePercent());
        json.addProperty("nearDone", regions.isNearDone());
        json.addProperty("candidatesReady", candidatesReady);
        //only in the far phase, once an estimate exists
        if (etaSeconds >= 0 && "far".equals(phase())) {
            json.addProperty("etaSeconds", etaSeconds);
        }
        json.addProperty("files", files);
        json.addProperty("regionsScanned", regions.scanned());
        json.addProperty("regionsTotal", regions.total());
        json.addProperty("nearScanned", regions.nearScanned());
        json.addProperty("nearTotal", regions.nearTotal());
        // Left out entirely when no region was skipped.
        if (regions.skipped() > 0) {
            json.addProperty("regionsSkipped", regions.skipped());
        }
        json.addProperty("chunksPending", chunksPending);
        json.addProperty("chunksWanted", chunksWanted);
        return json;
    }
}
