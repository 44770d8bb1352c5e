/*
 * Carries the header facts about a stored chunk, and decides from its status and data version
 * whether the rest is worth decoding.
 */
package eu.mc.sync.logic.services.timelapse.region;

/** What the chunk files say about a chunk before it is read in full. */
public record ChunkInfo(int dataVersion, String status, long inhabitedTime, long lastUpdate,
		long savedAtSeconds) {

	public static final String FULL = "minecraft:full";

	/** Anything written at or before this data version is not read. */
	public static final int LAST_OLD_DATA_VERSION = 4671;

	public boolean isFull() {
		// Comparing from the constant side makes a null status count as not full, rather than
		// throwing.
		return FULL.equals(status);
	}

	/** Whether this chunk is fully generated and new enough to read. */
	public boolean isReadable() {
		// Both conditions must hold: a full chunk at data version 4671 or below is skipped, and so
		// is a newer chunk whose status is anything other than full.
		return isFull() && dataVersion > LAST_OLD_DATA_VERSION;
	}
}
