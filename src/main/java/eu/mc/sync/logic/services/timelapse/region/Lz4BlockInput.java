/*
 * Decodes a stream of framed blocks into plain bytes. Each frame is an 8-byte magic, a token byte,
 * a little-endian compressed length, a little-endian original length and a checksum, followed by a
 * body that is stored raw or LZ4-compressed. Both read methods serve bytes from the current
 * decoded block. When that block is used up, fill calls nextBlock, which replaces block, position
 * and length. A frame whose original length is zero sets finished, after which every read reports
 * end of stream.
 */
package eu.mc.sync.logic.services.timelapse.region;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the LZ4 <i>block</i> framing used for chunks. The block format proper — token,
 * literals, match offset — is the same one plain LZ4 uses; the frame around it is read here.
 */
final class Lz4BlockInput extends InputStream {

	private static final byte[] MAGIC = { 'L', 'Z', '4', 'B', 'l', 'o', 'c', 'k' };

	private static final int METHOD_RAW = 0x10;
	private static final int METHOD_LZ4 = 0x20;

	/** Bounds the allocation a lying header could ask for. */
	static final int MAX_BLOCK = 32 * 1024 * 1024;

	/** The most a block may expand per compressed byte; anything more is a lie about the size. */
	private static final int MAX_RATIO = 255;

	private final DataInputStream in;
	private byte[] block = new byte[0];
	private int position;
	private int length;
	private boolean finished;

	Lz4BlockInput(InputStream in) {
		this.in = new DataInputStream(in);
	}

	@Override
	public int read() throws IOException {
		// The mask returns 0 to 255 instead of a sign-extended negative byte, which callers would
		// mistake for end of stream.
		return fill() ? block[position++] & 0xFF : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (count == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// A read never spans two blocks, so callers can get fewer bytes than they asked for even
		// when more frames follow.
		int copied = Math.min(count, length - position);
		System.arraycopy(block, position, buffer, offset, copied);
		position += copied;
		return copied;
	}

	private boolean fill() throws IOException {
		// Every non-empty frame leaves position at 0 and length above 0. The loop therefore stops
		// after one frame with bytes or at the end frame, and once finished it always returns
		// false.
		while (position == length && !finished) {
			nextBlock();
		}
		return position < length;
	}

	private void nextBlock() throws IOException {
		byte[] magic = new byte[MAGIC.length];
		in.readFully(magic);
		if (!Arrays.equals(magic, MAGIC)) {
			throw new IOException("not an LZ4 block stream");
		}

		int token = in.readUnsignedByte();
		// DataInputStream reads big-endian, but both lengths are little-endian, so their bytes are
		// reversed.
		int compressedLength = Integer.reverseBytes(in.readInt());
		int originalLength = Integer.reverseBytes(in.readInt());
		in.readInt(); // checksum, not verified

		int method = token & 0xF0;
		// The low nibble picks the largest block the frame may declare. Token 0x26 gives method
		// 0x20 and 1 << (6 + 10) = 65536 bytes.
		int maxLength = 1 << ((token & 0xF) + 10);

		// A corrupt or hostile header must not be able to size our buffers: a raw
		// block is exactly as long as what it carries, and an LZ4 block cannot
		// expand past MAX_RATIO, so either bound is checked before anything is allocated.
		if (originalLength < 0 || originalLength > Math.min(maxLength, MAX_BLOCK)
				|| compressedLength < 0 || compressedLength > MAX_BLOCK
				|| method != METHOD_RAW && method != METHOD_LZ4
				|| method == METHOD_RAW && compressedLength != originalLength
				|| originalLength > (long) compressedLength * MAX_RATIO) {
			throw new IOException("bad LZ4 block header");
		}

		// A zero original length is the end marker. For a raw frame this needs a zero compressed
		// length as well, because the header check demands that the two are equal.
		if (originalLength == 0) {
			finished = true;
			return;
		}

		byte[] compressed = new byte[compressedLength];
		in.readFully(compressed);

		// A raw body is used as the block array itself, with no copy, because its length equals
		// originalLength.
		block = method == METHOD_RAW ? compressed
				: decompress(compressed, originalLength);
		position = 0;
		length = originalLength;
	}

	/** Decodes one LZ4 block; every length is checked before an array is touched by it. */
	static byte[] decompress(byte[] source, int originalLength) throws IOException {
		// The output is sized once from the declared length, and every copy below is checked
		// against out.length - to, so decoding never grows it.
		byte[] out = new byte[originalLength];
		int from = 0;
		int to = 0;

		try {
			while (from < source.length) {
				// The token's high nibble counts the literals that follow, and its low nibble
				// gives the match length minus 4.
				int token = source[from++] & 0xFF;

				// Literals carry no length cap of their own, but they must fit both
				// the block being read and the block being written before they run.
				int literals = token >>> 4;
				// A nibble of 15 means extra bytes follow, each added on, for as long as the byte
				// read is 255. For example, 15 then 255 then 10 gives 15 + 255 + 10 = 280
				// literals.
				if (literals == 15) {
					int more;
					do {
						more = source[from++] & 0xFF;
						literals += more;
					} while (more == 255);
				}
				if (literals < 0 || literals > source.length - from
						|| literals > out.length - to) {
					throw new IOException("LZ4 literals run past the block");
				}
				System.arraycopy(source, from, out, to, literals);
				from += literals;
				to += literals;

				// A block ends with literals, so they may be all there is.
				if (from == source.length) {
					break;
				}

				// A match reaches back into bytes already emitted; before those exist,
				// or outside the block, it is a lie.
				int offset = source[from++] & 0xFF | (source[from++] & 0xFF) << 8;

				// The shortest match is 4 bytes, so a low nibble of 0 still copies 4.
				int match = (token & 0xF) + 4;
				if ((token & 0xF) == 15) {
					int more;
					do {
						more = source[from++] & 0xFF;
						match += more;
					} while (more == 255);
				}
				if (offset == 0 || offset > to || match < 0 || match > out.length - to) {
					throw new IOException("LZ4 match outside the block");
				}

				// Byte by byte, because matches are allowed to overlap themselves —
				// that is how the format encodes runs.
				for (int i = 0; i < match; i++, to++) {
					// Offset 1 with match 5 copies the last written byte five times, because each
					// step reads a byte this same loop has just written.
					out[to] = out[to - offset];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new EOFException("LZ4 block ends early");
		}

		// A body whose tokens run out before filling out is rejected as well, so callers always
		// receive exactly originalLength bytes.
		if (to != originalLength) {
			throw new IOException("LZ4 block is shorter than it says");
		}
		return out;
	}
}
