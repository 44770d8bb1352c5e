/*
 * A failure with a code string next to the message, so callers can branch on code() rather than on
 * text. ApngSequence and Canvas pass the ENCODE_FAILED value as a literal.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

/**
 * A failed encode, with a machine-readable code next to the message.
 */
public final class EncodeException extends Exception {
	public static final String ENCODE_FAILED = "encode_failed";
	public static final String TOO_LARGE = "too_large";
	public static final String FORMAT_UNAVAILABLE = "format_unavailable";
	public static final String CANCELLED = "cancelled";

	private final String code;

	public EncodeException(String code, String message) {
		super(message);
		this.code = code;
	}

	public EncodeException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String code() {
		return code;
	}

	/** Throws {@link #CANCELLED} when the current thread has been interrupted. */
	static void stopIfCancelled() throws EncodeException {
		// isInterrupted leaves the interrupt flag set, so later checks and blocking calls still
		// see the cancellation.
		if (Thread.currentThread().isInterrupted()) {
			throw new EncodeException(EncodeException.CANCELLED, "Cancelled.");
		}
	}
}
