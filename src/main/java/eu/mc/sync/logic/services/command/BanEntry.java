/*
 * One ban on the server's name ban list, as the plug-in passes it on: the banned name, its UUID
 * when known, who banned, when the ban was made and ends, and why. Times are ISO-8601 instants
 * (see instant), so readings from the server's API and from banned-players.json compare equal.
 * Entries are immutable; withUuid makes a copy with the UUID filled in.
 */
package eu.mc.sync.logic.services.command;

import java.util.Date;

public final class BanEntry {

	private final String name;
	private final String uuid;
	private final String source;
	private final String created;
	private final String expires;
	private final String reason;

	public BanEntry(final String name, final String source, final String created, final String expires,
	                final String reason) {
		this(name, null, source, created, expires, reason);
	}

	public BanEntry(final String name, final String uuid, final String source, final String created,
	                final String expires, final String reason) {
		this.name = name;
		this.uuid = uuid;
		this.source = source;
		this.created = created;
		this.expires = expires;
		this.reason = reason;
	}

	/**
	 * A date as an ISO-8601 instant such as {@code 2024-05-01T12:00:00Z}; null stays null (a ban
	 * without an end).
	 */
	public static String instant(final Date date) {
		return date == null ? null : date.toInstant().toString();
	}

	/** A copy of this entry with the given UUID. */
	public BanEntry withUuid(final String uuid) {
		return new BanEntry(this.name, uuid, this.source, this.created, this.expires, this.reason);
	}

	public String getName() {
		return this.name;
	}

	/** The banned player's UUID, or null when the source did not name it. */
	public String getUuid() {
		return this.uuid;
	}

	public String getSource() {
		return this.source;
	}

	/** When the ban was made (see instant); a new value for the same name means a new ban. */
	public String getCreated() {
		return this.created;
	}

	/** When the ban ends (see instant), or null for a ban without an end. */
	public String getExpires() {
		return this.expires;
	}

	public String getReason() {
		return this.reason;
	}

}
