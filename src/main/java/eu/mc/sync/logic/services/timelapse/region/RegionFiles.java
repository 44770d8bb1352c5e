/*
 * Finds a chunk's stored bytes in Anvil region files. The file name comes from the chunk
 * coordinates divided by 32. The first 4 KiB sector holds a 4-byte location per chunk, with the
 * sector offset in the high 24 bits and the sector count in the low 8, and the second sector holds
 * 4-byte save times. read resolves the file, reads the location, reads the length-prefixed payload
 * or the external file, and re-reads the location to detect a move. Channels are cached in an
 * access-ordered map, and any failure while reading a file closes and drops its channel. bytesRead
 * counts every byte read from any file.
 */
package eu.mc.sync.logic.services.timelapse.region;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds chunks in Anvil region files.
 *
 * <p>A region file is 32x32 chunks and opens with a table of where each chunk lives.
 * A handful of files stay open, and they are reopened once they have been open for a
 * few seconds.
 */
public final class RegionFiles implements Closeable {

	/** Bytes in one sector of a region file. */
	static final int SECTOR = 4096;
	static final int REGION_EDGE = 32;

	/** Compression type flag for a chunk stored in its own file. */
	static final int EXTERNAL = 128;

	/** Far above any real chunk; a header that says otherwise is lying about the file. */
	static final int MAX_STORED_BYTES = 16 * 1024 * 1024;

	/** Files kept open at once. */
	static final int OPEN_FILES = 4;

	/** How long an open file is reused before it is opened again. */
	static final long OPEN_MILLIS = 5_000;

	/** A chunk's stored bytes and what they compress with. */
	static final class Stored {

		final int compression;
		final byte[] bytes;

		/** Seconds since the Unix epoch, as the region file's timestamp table has it. */
		final long savedAtSeconds;

		Stored(int compression, byte[] bytes, long savedAtSeconds) {
			this.compression = compression;
			this.bytes = bytes;
			this.savedAtSeconds = savedAtSeconds;
		}
	}

	private static final class Open {

		final FileChannel channel;
		final long since = System.nanoTime();

		Open(FileChannel channel) {
			this.channel = channel;
		}
	}

	/**
	 * Access order means every get moves a file to the end, so the iterator's first entry is the
	 * least recently used file.
	 */
	private final Map<Path, Open> open = new LinkedHashMap<>(8, 0.75f, true);
	private long bytesRead;

	public long bytesRead() {
		return bytesRead;
	}

	/**
	 * A chunk can move within its file while it is read, so its table entry is read
	 * again afterwards and the read retried once if it changed.
	 */
	Stored read(Path folder, int chunkX, int chunkZ) throws IOException {
		// The arithmetic shift floors negative coordinates: chunk -1 lies in region -1 and chunk
		// 33 in region 1.
		Path file = folder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
		FileChannel channel = channel(file);
		if (channel == null) {
			return null;
		}
		try {
			// For chunk (33, -1): 33 & 31 = 1 and -1 & 31 = 31, so the index is 1 + 31 * 32 = 993,
			// and its location sits at byte 3972.
			int index = (chunkX & 31) + (chunkZ & 31) * REGION_EDGE;

			for (int attempt = 0; attempt < 2; attempt++) {
				// A zero location means the chunk was never stored; this gives null rather than an
				// error.
				int location = readInt(channel, 4L * index);
				if (location == 0) {
					return null;
				}

				Stored stored = readAt(channel, location, folder, chunkX, chunkZ, index);

				if (readInt(channel, 4L * index) == location) {
					return stored;
				}
			}
			throw new IOException("chunk moved while it was read");
		} catch (IOException | RuntimeException e) {
			// Dropping the channel makes the next read open the file again.
			forget(file);
			throw e;
		}
	}

	/** Reads only the table of the "Modified" times, without opening the chunk itself. */
	long savedAt(Path folder, int chunkX, int chunkZ) throws IOException {
		Path file = folder.resolve("r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
		FileChannel channel = channel(file);
		if (channel == null) {
			return 0;
		}
		try {
			int index = (chunkX & 31) + (chunkZ & 31) * REGION_EDGE;
			if (readInt(channel, 4L * index) == 0) {
				return 0;
			}
			// SECTOR is the offset of the "Modified" times in the table — 4096.
			return readInt(channel, SECTOR + 4L * index) & 0xFFFFFFFFL;
		} catch (IOException | RuntimeException e) {
			forget(file);
			throw e;
		}
	}

	private Stored readAt(FileChannel channel, int location, Path folder,
						  int chunkX, int chunkZ, int index) throws IOException {
		// Location 0x00000302, for example, gives offset 3 * 4096 = 12288 and 2 sectors.
		long offset = (location >>> 8) * (long) SECTOR;
		int sectors = location & 255;
		// 8192 is the two header sectors.
		if (offset < 8192 || sectors == 0) {
			throw new IOException("chunk table points into the header");
		}

		// The payload starts with a big-endian 4-byte length, which counts the type byte that
		// follows it.
		ByteBuffer head = read(channel, offset, 5);
		int length = head.getInt();
		int type = head.get() & 0xFF;
		// The length includes the type byte, and together with the 4-byte length field it must fit
		// in the sectors the table grants.
		if (length < 1 || length > sectors * SECTOR - 4) {
			throw new IOException("chunk length " + length + " in " + sectors + " sectors");
		}

		// The timestamp travels with the chunk.
		long savedAt = readInt(channel, SECTOR + 4L * index) & 0xFFFFFFFFL;

		// With the external bit set, only the type is read from the region file; the bytes come
		// from a per-chunk .mcc file, and the bit is cleared from the compression.
		if ((type & EXTERNAL) != 0) {
			return new Stored(type & ~EXTERNAL,
					external(folder.resolve("c." + chunkX + "." + chunkZ + ".mcc")), savedAt);
		}
		// The payload is length - 1 bytes, because the type byte was already read. The buffer is
		// allocated to exactly that size, so its backing array is the payload.
		return new Stored(type, read(channel, offset + 5, length - 1).array(), savedAt);
	}

	private byte[] external(Path file) throws IOException {
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
			long size = channel.size();
			if (size > MAX_STORED_BYTES) {
				throw new IOException("oversized chunk of " + size + " bytes");
			}
			// The cast cannot truncate, because size was checked against MAX_STORED_BYTES.
			return read(channel, 0, (int) size).array();
		}
	}

	private int readInt(FileChannel channel, long position) throws IOException {
		return read(channel, position, 4).getInt();
	}

	/** Reads exactly {@code length} bytes at {@code position}; every byte read is counted. */
	private ByteBuffer read(FileChannel channel, long position, int length) throws IOException {
		// Both bounds are checked before allocating, so a lying length can neither force a large
		// buffer nor read past the file's end.
		if (length > MAX_STORED_BYTES || position + length > channel.size()) {
			throw new EOFException("region file ends before the chunk does");
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining()) {
			// Positional reads leave the channel's own position alone, and adding
			// buffer.position() resumes correctly after a partial read.
			int read = channel.read(buffer, position + buffer.position());
			if (read < 0) {
				throw new EOFException("region file was cut short");
			}
		}
		bytesRead += length;
		buffer.flip();
		return buffer;
	}

	private FileChannel channel(Path file) throws IOException {
		Open known = open.get(file);
		// The age is counted from when the file was opened, not from its last use, so even a busy
		// file is reopened every five seconds.
		if (known != null && System.nanoTime() - known.since < OPEN_MILLIS * 1_000_000) {
			return known.channel;
		}
		forget(file);

		FileChannel channel;
		try {
			channel = FileChannel.open(file, StandardOpenOption.READ);
		} catch (NoSuchFileException e) {
			// A missing region file is cached as nothing, so the next call tries to open it again.
			return null;
		}

		open.put(file, new Open(channel));
		// When a fifth file is added, the least recently used one is closed and removed, which
		// keeps at most four open.
		if (open.size() > OPEN_FILES) {
			Iterator<Open> eldest = open.values().iterator();
			closeQuietly(eldest.next());
			eldest.remove();
		}
		return channel;
	}

	private void forget(Path file) {
		Open known = open.remove(file);
		if (known != null) {
			closeQuietly(known);
		}
	}

	int openFiles() {
		return open.size();
	}

	@Override
	public void close() {
		for (Open known : open.values()) {
			closeQuietly(known);
		}
		// Clearing after closing means a later read opens its file afresh.
		open.clear();
	}

	private static void closeQuietly(Open known) {
		try {
			known.channel.close();
		} catch (IOException e) {
			// Nothing to recover; the channel is gone either way.
		}
	}
}
