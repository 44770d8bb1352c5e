/*
 * Holds a chunk's structure references as packed start-chunk longs and its piece boxes as int
 * arrays, with helpers that unpack one coordinate each.
 */
package eu.mc.sync.logic.services.timelapse.region;

import java.util.List;
import java.util.Map;

/** The structure references of a chunk, and the piece boxes it holds. */
public record ChunkStructures(Map<String, long[]> references, Map<String, List<int[]>> pieces) {

	/** X and Z of the start chunk, both in one packed long. */
	public static int startX(long packed) {
		return (int) packed;
	}

	public static int startZ(long packed) {
		// The high 32 bits, shifted down, give Z; for (5L << 32) | 3 this is 5 and startX gives 3,
		// and a low word of 0xFFFFFFFF gives X = -1.
		return (int) (packed >>> 32);
	}
}
