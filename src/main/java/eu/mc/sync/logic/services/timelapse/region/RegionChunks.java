/*
 * Answers per-chunk questions by having one RegionFiles find a chunk's stored bytes and passing
 * them to StoredChunk for decoding. A missing region file or an empty chunk slot gives null
 * without being counted. Any IOException or RuntimeException also gives null, but adds to
 * unreadable. Because every method shares the same RegionFiles, its open-file cache and byte count
 * span all calls until close.
 */
package eu.mc.sync.logic.services.timelapse.region;

import eu.mc.sync.logic.services.timelapse.ChunkBlocks;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Answers questions about single chunks of the region files in a world folder.
 *
 * <p>Open files are cached on the instance and released at {@link #close()}. Chunks that
 * cannot be read are counted and answered with {@code null}.
 */
public final class RegionChunks implements Closeable {

	private final RegionFiles files = new RegionFiles();
	/**
	 * Counts failures, not distinct chunks. One detailedBlocks call can add two: one for its
	 * entity file and one for the chunk itself.
	 */
	private long unreadable;

	/** What the format carries about one chunk, or null if it is absent or unreadable. */
	public ChunkInfo info(Path regionFolder, int chunkX, int chunkZ) {
		try {
			RegionFiles.Stored stored = files.read(regionFolder, chunkX, chunkZ);
			return stored == null ? null : StoredChunk.info(stored, chunkX, chunkZ);
		} catch (IOException | RuntimeException e) {
			unreadable++;
			return null;
		}
	}

	/** The blocks of one chunk between {@code minY} and {@code maxY}; entities unread. */
	public ChunkBlocks blocks(Path regionFolder, int chunkX, int chunkZ, int minY, int maxY, BlockStates states) {
		// An empty or inverted Y range returns null before any file is touched, and is not counted
		// as unreadable.
		if (maxY <= minY) {
			return null;
		}
		try {
			RegionFiles.Stored stored = files.read(regionFolder, chunkX, chunkZ);
			return stored == null ? null
					: StoredChunk.blocks(stored, chunkX, chunkZ, minY, maxY, states);
		} catch (IOException | RuntimeException e) {
			unreadable++;
			return null;
		}
	}

	/**
	 * The blocks of one chunk in more detail; when {@code full}, the entities stored in the
	 * sibling "entities" folder are read as well.
	 */
	public ChunkBlocks detailedBlocks(Path regionFolder, int chunkX, int chunkZ,
	                                  int minY, int maxY, BlockStates states, boolean full) {
		if (maxY <= minY) {
			return null;
		}
		try {
			RegionFiles.Stored stored = files.read(regionFolder, chunkX, chunkZ);
			if (stored == null) {
				return null;
			}
			if (!full) {
				// Without full, no entity data is passed.
				return StoredChunk.blocks(stored, null, chunkX, chunkZ, minY, maxY, states, StoredChunk.BIOMES);
			}
			RegionFiles.Stored entities = null;
			// The entity folder sits next to the region folder, so world/region becomes
			// world/entities.
			Path entityFolder = regionFolder.resolveSibling("entities");
			try {
				// A failure here is counted but not fatal: the blocks are still built, with
				// entities left null, exactly as when the entity file is missing.
				entities = files.read(entityFolder, chunkX, chunkZ);
			} catch (IOException | RuntimeException e) {
				unreadable++;
			}
			return StoredChunk.blocks(stored, entities, chunkX, chunkZ, minY, maxY, states, StoredChunk.FULL);
		} catch (IOException | RuntimeException e) {
			unreadable++;
			return null;
		}
	}

	/** The structure references and pieces of one chunk. */
	public ChunkStructures structures(Path regionFolder, int chunkX, int chunkZ) {
		try {
			RegionFiles.Stored stored = files.read(regionFolder, chunkX, chunkZ);
			return stored == null ? null
					: StoredChunk.structures(stored, chunkX, chunkZ);
		} catch (IOException | RuntimeException e) {
			unreadable++;
			return null;
		}
	}

	/** When the region file last saved this chunk, in seconds since the Unix epoch, or 0. */
	public long savedAt(Path regionFolder, int chunkX, int chunkZ) {
		try {
			return files.savedAt(regionFolder, chunkX, chunkZ);
		} catch (IOException | RuntimeException e) {
			// Failures here fall back to 0 and, unlike the other methods, leave unreadable
			// untouched.
			return 0;
		}
	}

	/** Bytes read from region files since construction. */
	public long bytesRead() {
		return files.bytesRead();
	}

	/** Chunks that could not be read since construction. */
	public long unreadable() {
		return unreadable;
	}

	@Override
	public void close() {
		files.close();
	}
}
