/*
 * Guards a decompressing stream against data that inflates without end: it passes bytes through
 * and counts them, and once more than the allowed number would be read it throws instead. Region
 * records and level.dat are read through it, so a damaged or hostile file costs a bounded amount
 * of memory and time.
 */
package eu.mc.sync.logic.services.timelapse.region;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that fails once more than a set number of bytes has been read from it.
 */
final class BoundedInput extends FilterInputStream {

	private final long maxBytes;
	private long read;

	BoundedInput(InputStream in, long maxBytes) {
		super(in);
		this.maxBytes = maxBytes;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0) {
			count(n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipping still inflates the data, so at most one byte past the bound is asked for.
		long skipped = super.skip(Math.min(n, maxBytes - read + 1));
		count(skipped);
		return skipped;
	}

	// Marks would let bytes be read twice past the count, so none are offered.
	@Override
	public boolean markSupported() {
		return false;
	}

	private void count(long n) throws IOException {
		read += n;
		if (read > maxBytes) {
			throw new IOException("more than " + maxBytes + " bytes of data");
		}
	}
}
