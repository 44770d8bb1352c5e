package eu.mc.sync.logic.services.timelapse.render.encode;

/**
 * The output sink: append frames, finish once, close always.
 */
public interface FrameSink extends AutoCloseable {
	/**
	 * Frame width in pixels, fixed at open.
	 */
	int width();

	/**
	 * Frame height in pixels, fixed at open.
	 */
	int height();

	/**
	 * Appends one frame: packed ARGB in row-major top-down order. {@code snapshotTime} is the time of the snapshot
	 * behind the frame.
	 *
	 * @throws EncodeException when the frame cannot be written or the render was cancelled
	 * @throws IllegalArgumentException when {@code argb} is not {@code width * height} long
	 */
	void add(int[] argb, long snapshotTime) throws EncodeException;

	/**
	 * Completes the output. Call once, after the last frame.
	 */
	void finish() throws EncodeException;

	/**
	 * Releases the sink, whether or not it was finished.
	 */
	@Override
	void close();
}
