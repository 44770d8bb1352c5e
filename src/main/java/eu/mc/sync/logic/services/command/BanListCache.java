/*
 * Keeps the last ban-list reading and hands it out again while banned-players.json is unchanged,
 * so the 30-second ban watch does not hop onto the server thread to read a list that did not
 * change. A reading is taken again when the file's modification time or size differs from the one
 * seen with the kept reading, or when the reading is older than MAX_AGE_MILLIS (ban plug-ins may
 * change the list without the file). A failed reading (null) is returned but not kept.
 */
package eu.mc.sync.logic.services.command;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

public final class BanListCache {

	/** The longest a reading is reused, even with an unchanged file. */
	static final long MAX_AGE_MILLIS = 5 * 60_000L;

	private final File file;
	private final Supplier<List<BanEntry>> loader;

	private List<BanEntry> kept;
	private long keptModified;
	private long keptLength;
	private long keptAt;

	public BanListCache(final File file, final Supplier<List<BanEntry>> loader) {
		this.file = file;
		this.loader = loader;
	}

	/** The ban list: the kept reading while it is current, otherwise a new one from the loader. */
	public synchronized List<BanEntry> get() {
		final long modified = this.file.lastModified();
		final long length = this.file.length();
		final long now = System.currentTimeMillis();
		if (this.kept != null && modified == this.keptModified && length == this.keptLength
				&& now - this.keptAt < MAX_AGE_MILLIS) {
			return this.kept;
		}
		final List<BanEntry> read = this.loader.get();
		this.kept = read;
		this.keptModified = modified;
		this.keptLength = length;
		this.keptAt = now;
		return read;
	}

}
