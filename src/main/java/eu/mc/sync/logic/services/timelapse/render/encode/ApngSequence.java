/*
 * Streams an animated PNG to the output file one frame at a time. add encodes each frame as a
 * standalone PNG through Canvas.png and walks its chunks. For the first frame it writes the header
 * and a placeholder acTL; for every frame it writes an fcTL followed by that frame's image data.
 * One counter numbers the fcTL and fdAT chunks together across all frames. finish appends IEND,
 * closes the stream and patches the real frame count into acTL. close releases the stream and the
 * OutputFile whether or not finish ran.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

/**
 * <b>Animated PNG.</b> Every frame is encoded as a complete PNG; its {@code IDAT} payload is copied as-is into the
 * first frame's {@code IDAT} or a later frame's {@code fdAT}, so nothing is recompressed.<br>
 * The chunks stream to disk as they come, so memory stays flat however long the timelapse is; {@link #finish}
 * rewrites the {@code acTL} chunk with the frame count at a fixed offset (which is why the output must be a file).
 */
final class ApngSequence implements Sink {
	/**
	 * The signature bytes every encoded frame starts with. They are skipped when a frame's chunks
	 * are read, and written once at the head of the output.
	 */
	static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
	/**
	 * The largest value of a 16-bit APNG delay numerator; longer delays switch from thousandths to hundredths.
	 */
	static final int MAX_DELAY = 65535;
	/**
	 * Offset of the {@code acTL} chunk in the file: after the signature and the 25-byte {@code IHDR} chunk.
	 */
	private static final int ACTL_OFFSET = SIGNATURE.length + 12 + 13;

	private final OutputFile file;
	private final DataOutputStream out;
	/**
	 * Frames written so far. It decides whether a frame's data goes into IDAT or fdAT, and finish
	 * writes it into acTL as the frame count.
	 */
	private int count;
	/**
	 * The next APNG sequence number, shared by fcTL and fdAT chunks and raised once for each of
	 * them.
	 */
	private int sequence;

	ApngSequence(OutputFile file) throws EncodeException {
		this.file = file;
		try {
			this.out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file.path())));
		} catch (IOException e) {
			// The caller never receives a sink when opening fails, so the OutputFile is released
			// here before the error propagates.
			file.close();
			throw failed(e);
		}
	}

	@Override
	public void add(BufferedImage frame, int delay) throws EncodeException {
		// Positioned past the signature so the loop starts at the first chunk's length field.
		ByteBuffer image = ByteBuffer.wrap(Canvas.png(frame)).position(SIGNATURE.length);
		try {
			int[] fraction = delay(delay);
			ByteBuffer fctl = ByteBuffer.allocate(26)
					.putInt(sequence++)
					.putInt(frame.getWidth()).putInt(frame.getHeight())
					.putInt(0).putInt(0)                    // offset x/y
					.putShort((short) fraction[0]).putShort((short) fraction[1])
					.put((byte) 0)                          // dispose: none
					.put((byte) 0);                         // blend: source
			boolean controlWritten = false;
			// Twelve bytes is the smallest possible chunk: length, type and CRC with an empty
			// payload; anything shorter left at the end is ignored.
			while (image.remaining() >= 12) {
				byte[] type = new byte[4];
				byte[] data = new byte[image.getInt()];
				image.get(type).get(data).getInt();         // payload, then CRC (ours are recomputed)
				switch (new String(type, StandardCharsets.US_ASCII)) {
					case "IHDR" -> {
						// Only the first frame's IHDR reaches the output; later frames' headers
						// are dropped, and their size travels in their own fcTL.
						if (count == 0) {
							out.write(SIGNATURE);
							chunk(out, "IHDR", data);
							// Eight zero bytes reserve the acTL slot at ACTL_OFFSET, which finish
							// overwrites once the frame count is known.
							chunk(out, "acTL", new byte[8]);
						}
					}
					case "IDAT" -> {
						// Exactly one fcTL precedes a frame's data, even when ImageIO splits the
						// image into several IDAT chunks.
						if (!controlWritten) {
							chunk(out, "fcTL", fctl.array());
							controlWritten = true;
						}
						if (count == 0) {
							chunk(out, "IDAT", data);
						} else {
							// Each later IDAT payload becomes an fdAT prefixed with its own
							// sequence number. For example, a second frame with one data chunk
							// after a first frame with one takes numbers 1 (fcTL) and 2 (fdAT).
							chunk(out, "fdAT", ByteBuffer.allocate(4 + data.length)
									.putInt(sequence++).put(data).array());
						}
					}
					default -> {
					}                                       // other chunks are dropped
				}
			}
			out.flush();
			file.check();
		} catch (IOException e) {
			throw failed(e);
		}
		// Raised only after the whole frame was written without error, so a failed frame is not
		// counted.
		count++;
	}

	@Override
	public void finish() throws EncodeException {
		if (count == 0) {
			throw Canvas.noFrames();
		}
		try {
			chunk(out, "IEND", new byte[0]);
			out.close();
			// The stream is already closed, so the acTL is overwritten in place through a separate
			// channel at the fixed offset (signature plus the 25-byte IHDR).
			try (FileChannel channel = FileChannel.open(file.path(), StandardOpenOption.WRITE)) {
				ByteBuffer actl = ByteBuffer.allocate(20);
				// Data length 8, the type, the frame count and zero plays. The CRC covers type and
				// data, bytes 4 to 15 of this buffer.
				actl.putInt(8).put("acTL".getBytes(StandardCharsets.US_ASCII)).putInt(count).putInt(0);
				CRC32 crc = new CRC32();
				crc.update(actl.array(), 4, 12);
				actl.putInt((int) crc.getValue());
				actl.flip();
				channel.write(actl, ACTL_OFFSET);
			}
		} catch (IOException e) {
			throw failed(e);
		}
		file.commit();
	}

	@Override
	public void close() {
		try {
			out.close();
		} catch (IOException ignored) {
		}
		file.close();
	}

	private static EncodeException failed(IOException e) {
		return new EncodeException("encode_failed", "APNG not writable: " + e.getMessage(), e);
	}

	/**
	 * APNG delays are {@code numerator/denominator} seconds: milliseconds exactly, or hundredths past the 16-bit
	 * millisecond limit.
	 */
	static int[] delay(int delay) {
		// For example, 1500 ms gives 1500/1000. 70000 ms gives 7000/100. Anything above 655350 ms
		// is capped at 65535/100.
		if (delay <= MAX_DELAY) {
			return new int[] {delay, 1000};
		}
		return new int[] {Math.min(MAX_DELAY, Math.round(delay / 10.0f)), 100};
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
