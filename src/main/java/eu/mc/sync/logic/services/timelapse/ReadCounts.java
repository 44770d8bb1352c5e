/*
 * Immutable tally of chunk reads for one capture, which can be subtracted from an earlier tally
 * and written out as JSON.
 */
package eu.mc.sync.logic.services.timelapse;

import com.google.gson.JsonObject;

/**
 * How many chunks of a capture were read live or from files, and how many were missing.
 *
 * @param entitiesLeftOut entities left out of the capture
 */
record ReadCounts(int live, int file, int missing, int entitiesLeftOut) {

    static final ReadCounts NONE = new ReadCounts(0, 0, 0, 0);

    ReadCounts(final int live, final int file, final int missing) {
        this(live, file, missing, 0);
    }

    /**
     * Chunks actually read, live and from files together; missing ones are not counted.
     */
    int read() {
        return this.live + this.file;
    }

    /**
     * The difference to earlier counts.
     */
    ReadCounts since(final ReadCounts earlier) {
        // Field by field, so 10 live against 7 earlier gives 3 live.
        return new ReadCounts(this.live - earlier.live, this.file - earlier.file,
                this.missing - earlier.missing,
                this.entitiesLeftOut - earlier.entitiesLeftOut);
    }

    JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty("live", this.live);
        json.addProperty("file", this.file);
        json.addProperty("missing", this.missing);
        // Left out of the JSON when zero or below.
        if (this.entitiesLeftOut > 0) {
            json.addProperty("entitiesLeftOut", this.entitiesLeftOut);
        }
        return json;
    }
}
