/*
 * Maps an OutputFormat to a concrete Sequence and wraps it in a FrameSink. open creates one
 * OutputFile per call carrying the byte cap, derives a spool path beside the target, and picks the
 * sequence. GIF, APNG and the video formats go through PacedSequence; ZIP and sheet take the
 * pacing plan themselves. The returned sink turns packed pixels into images and forwards finish
 * and close.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import eu.mc.sync.logic.services.timelapse.render.api.Assets;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

/**
 * The writing gateway: turns render settings and an output format into a {@link FrameSink}.
 */
public final class Encoder {
	/** Default size cap for one output file: 256 MiB. */
	public static final long MAX_BYTES = 256L << 20;

	private final VideoSupport video;
	private final long maxBytes;

	public Encoder(VideoSupport video) {
		this(video, MAX_BYTES);
	}

	/**
	 * Takes any cap; the public constructor always passes MAX_BYTES.
	 */
	Encoder(VideoSupport video, long maxBytes) {
		this.video = video;
		this.maxBytes = maxBytes;
	}

	/**
	 * The formats this instance can write.
	 */
	public Formats available() {
		return video.available();
	}

	/**
	 * Opens a sink writing {@code format} to {@code out}, paced by {@code plan}.
	 *
	 * @param plan the planned frame list with its pacing
	 * @param out  the target path
	 */
	public FrameSink open(RenderJobSettings settings, OutputFormat format, FramePlan plan, Path out, Assets assets) throws EncodeException {
		int width = settings.size().width(), height = settings.size().height();
		PixelText text = PixelText.of(assets);
		PacingPlan pacing = plan.pacing();
		// For example, /out/run.mp4 gives /out/run.mp4.spool in the same directory.
		Path spool = out.resolveSibling(out.getFileName() + ".spool");
		// Only the GIF and WebM sequences receive this flag.
		boolean alphaCapable = pacing.timing().transparent();
		Sequence sequence = switch (format) {
			case GIF -> new PacedSequence(new GifSequence(file(out, format.name()), alphaCapable), pacing, width, height, text, spool);
			case APNG -> new PacedSequence(new ApngSequence(file(out, format.name())), pacing, width, height, text, spool);
			// The video branches give PacedSequence the dimensions passed through
			// VideoSequence.even, while Frames keeps the requested size, so callers still deliver
			// frames of settings.size().
			case MP4 -> new PacedSequence(video.mp4(file(out, format.name()), VideoSequence.even(width), VideoSequence.even(height)), pacing, VideoSequence.even(width), VideoSequence.even(height), text, spool);
			case WEBM -> new PacedSequence(video.webm(file(out, "WebM"), alphaCapable), pacing, VideoSequence.even(width), VideoSequence.even(height), text, spool);
			case ZIP -> new ZipSequence(file(out, format.name()), width, height, pacing, text);
			case SHEET -> new SheetSequence(file(out, "sheet"), width, height, pacing, text);
		};
		return new Frames(sequence, width, height);
	}

	private OutputFile file(Path out, String label) throws EncodeException {
		return new OutputFile(out, label, maxBytes);
	}

	/**
	 * Packed-ARGB frames onto an open sequence: each frame becomes a buffered image and is handed down with its
	 * snapshot time.
	 */
	private static final class Frames implements FrameSink {
		private final Sequence sequence;
		private final int width, height;

		Frames(Sequence sequence, int width, int height) {
			this.sequence = sequence;
			this.width = width;
			this.height = height;
		}

		@Override
		public int width() {
			return width;
		}

		@Override
		public int height() {
			return height;
		}

		@Override
		public void add(int[] argb, long snapshotTime) throws EncodeException {
			// A wrong length is rejected as IllegalArgumentException, before the cancellation
			// check, and never reaches the sequence.
			if (argb.length != width * height) {
				throw new IllegalArgumentException("A frame is " + width + "×" + height + " pixels, not " + argb.length + ".");
			}
			EncodeException.stopIfCancelled();
			// A fresh image per frame; setRGB copies the pixels into it, so the caller's array is
			// not held.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			image.setRGB(0, 0, width, height, argb, 0, width);
			sequence.add(new Sequence.Frame(image, snapshotTime));
		}

		@Override
		public void finish() throws EncodeException {
			sequence.finish();
		}

		@Override
		public void close() {
			sequence.close();
		}
	}
}
