/*
 * Parses the binary tag format from a big-endian stream, building objects only along the paths a
 * Wanted tree names. Every other tag is stepped over by its byte length. read checks that the root
 * is a compound and skips its name. compound, value and list then recurse and build maps, lists,
 * arrays, strings, boxed longs and doubles, while skip, skipList and skipCompound mirror that walk
 * without building. One reader serves one read, and its kept counter caps the total number of
 * values built in that read. Kept depth and skip depth are each limited, so a hostile file cannot
 * cause unbounded recursion or allocation.
 */
package eu.mc.sync.logic.services.timelapse.region;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads only part of a tag tree — the parts that are wanted.
 *
 * <p>Anything not on a wanted path is <i>skipped</i> without being built into objects.
 */
final class NbtReader {

	/**
	 * Only skip checks this limit; deeper trees throw instead of recursing further.
	 */
	static final int MAX_DEPTH = 512;

	/** How deep a subtree that is read is kept; below it values are skipped. */
	static final int MAX_KEPT_DEPTH = 32;

	/**
	 * These caps bound each array and each unlimited list that is kept. A longer one throws rather
	 * than being cut short; skipped arrays have no cap.
	 */
	static final int MAX_LONGS = 4096;
	static final int MAX_INTS = 64;
	static final int MAX_BYTES = 2048;
	static final int MAX_LIST = 4096;

	/**
	 * The most values one file may have kept. The per-list limits bound each list,
	 * never what a whole file keeps; a file that names more than this is not a chunk.
	 */
	static final int MAX_KEPT = 400_000;

	private static final int END = 0;
	private static final int BYTE = 1;
	private static final int SHORT = 2;
	private static final int INT = 3;
	private static final int LONG = 4;
	private static final int FLOAT = 5;
	private static final int DOUBLE = 6;
	private static final int BYTE_ARRAY = 7;
	private static final int STRING = 8;
	private static final int LIST = 9;
	private static final int COMPOUND = 10;
	private static final int INT_ARRAY = 11;
	private static final int LONG_ARRAY = 12;

	private final DataInputStream in;
	/**
	 * Counts every value built during the read, containers included, across all depths and lists.
	 */
	private int kept;

	/** Which paths to keep. Anything off the set is skipped without being built. */
	static final class Wanted {

		/**
		 * Shared instance that keeps every tag below the point where it is reached.
		 */
		static final Wanted ALL = new Wanted(true);

		private final boolean all;
		private final Map<String, Wanted> children = new HashMap<>();
		private Wanted others;
		/**
		 * A limit of -1 means a list is kept whole, up to MAX_LIST.
		 */
		private int limit = -1;

		private Wanted(boolean all) {
			this.all = all;
		}

		static Wanted of(String... names) {
			Wanted wanted = new Wanted(false);
			for (String name : names) {
				// Each named child maps to ALL, so everything under that name is kept.
				wanted.children.put(name, ALL);
			}
			return wanted;
		}

		Wanted with(String name, Wanted inner) {
			children.put(name, inner);
			return this;
		}

		/** The same wanted subtree for every child, whatever its name. */
		static Wanted each(Wanted inner) {
			Wanted wanted = new Wanted(false);
			wanted.others = inner;
			return wanted;
		}

		/** Keeps only the first few elements of a list; the rest are skipped, not built. */
		Wanted atMost(int count) {
			limit = count;
			return this;
		}

		private Wanted child(String name) {
			if (all) {
				return ALL;
			}
			Wanted named = children.get(name);
			// A name that is neither listed nor covered by others gives null, and the caller then
			// skips that tag.
			return named != null ? named : others;
		}

		/** True once this compound has given up everything it can be asked for. */
		private boolean isCompleteWith(int kept) {
			// For example, with of("DataVersion", "Status") this is true once both names have been
			// kept. A node that keeps everything, or has an others subtree, never reports
			// complete.
			return !all && others == null && kept == children.size();
		}
	}

	private NbtReader(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/** Reads a root compound and whatever of it {@code wanted} names. */
	static Map<String, Object> read(InputStream in, Wanted wanted) throws IOException {
		NbtReader reader = new NbtReader(in);
		if (reader.in.readUnsignedByte() != COMPOUND) {
			throw new IOException("not a compound");
		}
		// The root's name is still written, and must be skipped past.
		reader.skipFully(reader.in.readUnsignedShort());
		// The root is depth 1, which is the only depth where compound stops early.
		return reader.compound(wanted, 1);
	}

	private Map<String, Object> compound(Wanted wanted, int depth) throws IOException {
		Map<String, Object> values = new HashMap<>();
		while (true) {
			int type = in.readUnsignedByte();
			if (type == END) {
				return values;
			}

			// readUTF consumes the 2-byte length prefix along with the name.
			String name = in.readUTF();
			Wanted inner = wanted.child(name);
			if (inner == null) {
				skip(type, depth);
				continue;
			}

			// A value past MAX_KEPT_DEPTH is stored as null, so callers can find a name present
			// with a null value.
			values.put(name, value(type, inner, depth));

			// A root compound that has given up everything asked of it is done; the
			// rest of the file is not read.
			if (depth == 1 && wanted.isCompleteWith(values.size())) {
				return values;
			}
		}
	}

	private Object value(int type, Wanted wanted, int depth) throws IOException {
		if (depth > MAX_KEPT_DEPTH) {
			skip(type, depth);
			return null;
		}

		// The count is raised before the type is known, so compounds and lists also count against
		// MAX_KEPT alongside their contents.
		if (++kept > MAX_KEPT) {
			throw new IOException("more kept than a chunk holds");
		}

		switch (type) {
			case BYTE:
				// Every integer width is widened to Long and both float widths to Double, so
				// callers test one boxed type each; a byte of 0xFF becomes -1L.
				return (long) in.readByte();
			case SHORT:
				return (long) in.readShort();
			case INT:
				return (long) in.readInt();
			case LONG:
				return in.readLong();
			case FLOAT:
				return (double) in.readFloat();
			case DOUBLE:
				return in.readDouble();
			case BYTE_ARRAY:
				return bytes();
			case STRING:
				return in.readUTF();
			case LIST:
				return list(wanted, depth);
			case COMPOUND:
				return compound(wanted, depth + 1);
			case INT_ARRAY:
				return ints();
			case LONG_ARRAY:
				return longs();
			default:
				throw new IOException("unknown tag " + type);
		}
	}

	private byte[] bytes() throws IOException {
		int length = in.readInt();
		if (length < 0 || length > MAX_BYTES) {
			throw new IOException("byte array of " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	private long[] longs() throws IOException {
		int length = in.readInt();
		if (length < 0 || length > MAX_LONGS) {
			throw new IOException("long array of " + length);
		}
		long[] longs = new long[length];
		for (int i = 0; i < length; i++) {
			longs[i] = in.readLong();
		}
		return longs;
	}

	private int[] ints() throws IOException {
		int length = in.readInt();
		if (length < 0 || length > MAX_INTS) {
			throw new IOException("int array of " + length);
		}
		int[] ints = new int[length];
		for (int i = 0; i < length; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	private List<Object> list(Wanted wanted, int depth) throws IOException {
		int type = in.readUnsignedByte();
		int length = in.readInt();
		// Lists without a limit are bounded by MAX_LIST; limited ones only keep their first elements.
		if (length < 0 || wanted.limit < 0 && length > MAX_LIST) {
			throw new IOException("list of " + length);
		}

		// Every element has to be read to get past the list, but not every element
		// has to be *kept*.
		int keep = wanted.limit < 0 ? length : Math.min(length, wanted.limit);

		List<Object> values = new ArrayList<>();
		for (int i = 0; i < keep; i++) {
			// Each element is read with the list's own Wanted, so a list of compounds selects the
			// same children inside every element.
			values.add(value(type, wanted, depth + 1));
		}
		for (int i = keep; i < length && type != END; i++) {
			skip(type, depth + 1);
		}
		return values;
	}

	private void skip(int type, int depth) throws IOException {
		if (depth > MAX_DEPTH) {
			throw new IOException("nested deeper than " + MAX_DEPTH);
		}
		switch (type) {
			case BYTE:
				skipFully(1);
				break;
			case SHORT:
				skipFully(2);
				break;
			case INT:
			case FLOAT:
				skipFully(4);
				break;
			case LONG:
			case DOUBLE:
				skipFully(8);
				break;
			case BYTE_ARRAY:
				skipFully(length());
				break;
			case INT_ARRAY:
				// The multiplication is done in long so that a large length times 4 or 8 cannot
				// wrap to a negative byte count.
				skipFully((long) length() * 4);
				break;
			case LONG_ARRAY:
				skipFully((long) length() * 8);
				break;
			case STRING:
				// A string is skipped by its unsigned 2-byte length, without decoding it.
				skipFully(in.readUnsignedShort());
				break;
			case LIST:
				skipList(depth);
				break;
			case COMPOUND:
				skipCompound(depth);
				break;
			default:
				throw new IOException("unknown tag " + type);
		}
	}

	private void skipList(int depth) throws IOException {
		int type = in.readUnsignedByte();
		// The length is read even for an END element type, because those 4 bytes must be consumed
		// to get past the list.
		int length = length();
		if (type == END) {
			return;
		}
		for (int i = 0; i < length; i++) {
			skip(type, depth + 1);
		}
	}

	private void skipCompound(int depth) throws IOException {
		while (true) {
			int type = in.readUnsignedByte();
			if (type == END) {
				return;
			}
			skipFully(in.readUnsignedShort());
			skip(type, depth + 1);
		}
	}

	private int length() throws IOException {
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("negative length");
		}
		return length;
	}

	private void skipFully(long count) throws IOException {
		// When skip makes no progress, a single read tells a slow stream from its end.
		for (long left = count; left > 0;) {
			long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				// The byte that read returned is counted as progress, so the loop stays in step
				// with the stream.
				skipped = 1;
			}
			left -= skipped;
		}
	}
}
