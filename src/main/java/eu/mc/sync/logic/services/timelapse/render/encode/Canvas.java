/*
 * Builds the picture each frame is encoded from, and encodes pictures as PNG. of draws the source
 * image scaled onto a fresh canvas, then draws the date and caption labels at a size and height
 * derived from the canvas height through labelScale and lineY. png serializes any image in memory
 * through ImageIO.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/**
 * Shared by the sequences: the output canvas of a frame (scaled image, background, labels) and PNG encoding.
 */
final class Canvas {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
	private static final int WHITE = 0xFFFFFFFF;

	private Canvas() {
	}

	/**
	 * One output canvas: {@code image} scaled (bilinear) to {@code width x height}, ARGB when the timing is
	 * transparent and on black otherwise, with the labels on top - the date in the bottom line and the caption in the
	 * line above it, or in the bottom line when there is no date.
	 */
	static BufferedImage of(Sequence.Frame frame, int width, int height, PixelText text, Timing timing, String caption) {
		BufferedImage canvas = new BufferedImage(width, height, timing.transparent() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas.createGraphics();
		try {
			// Bilinear keeps the per-frame scaling cost low.
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// On the opaque canvas, filling black first makes transparent source pixels come out
			// black. A transparent canvas is left empty so those pixels stay transparent.
			if (!timing.transparent()) {
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, width, height);
			}
			g.drawImage(frame.image(), 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		// Without a PixelText no labels are drawn at all, even when the timing asks for a date.
		if (text != null) {
			int scale = labelScale(height);
			if (timing.dateLabel()) {
				text.draw(canvas, date(frame.time()), 3 * scale, lineY(height, scale, 0), scale, WHITE, true);
			}
			if (caption != null) {
				// The caption is cut to the width minus a 3*scale margin on each side, matching
				// its x offset.
				text.draw(canvas, text.ellipsis(caption, width - 6 * scale, scale), 3 * scale, lineY(height, scale, timing.dateLabel() ? 1 : 0), scale, WHITE, true);
			}
		}
		return canvas;
	}

	static IllegalArgumentException noFrames() {
		return new IllegalArgumentException("A timelapse needs at least one frame.");
	}

	/**
	 * The image as PNG bytes.
	 */
	static byte[] png(BufferedImage image) throws EncodeException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new EncodeException("encode_failed", "Picture not writable as PNG.", e);
		}
	}

	static String date(long time) {
		// Formatted in UTC, so one snapshot gets the same date label on any host.
		return DATE.format(Instant.ofEpochMilli(time));
	}

	/**
	 * The y position of a label line, counted from the bottom: each further line sits one label line higher.
	 */
	static int lineY(int height, int scale, int line) {
		return height - 11 * scale - line * 10 * scale;
	}

	/**
	 * About one step per 144 pixels of height, at least 1; an odd result above 1 steps down to the even one below.
	 */
	static int labelScale(int height) {
		// For example, 720 px gives 5, stepped down to 4. 1080 px gives 7.5, rounded to 8. 432 px
		// gives 3, stepped to 2. 100 px gives 1.
		int scale = Math.max(1, Math.round(height / 144.0f));
		return scale > 1 && scale % 2 == 1 ? scale - 1 : scale;
	}
}
