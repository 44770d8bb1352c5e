/*
 * Turns a PNG and its optional mcmeta json into a Texture. Pixels are decoded to ARGB ints, and a
 * sprite without an animation section returns as a still. An animated sheet is checked against its
 * frame size, restacked into one column and paired with a frame order and per-frame tick counts.
 * Grey images take their own decoding path so that their samples are scaled directly.
 */
package eu.mc.sync.logic.services.timelapse.render.assets;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/// Reads one sprite and its `.mcmeta` into a [Texture].
///
/// Animation frames are restacked into a single column, frame `i` starting at row
/// `i * frameHeight`, and played in the order and with the times the `animation` section gives.
final class TextureReader
{
	private TextureReader()
	{
	}

	static Texture read(String name, byte[] png, JsonObject metadata) throws IOException
	{
		// ImageIO returns null when no reader recognises the bytes, and that becomes an
		// IOException naming the sprite.
		var image = ImageIO.read(new ByteArrayInputStream(png));
		if(image == null)
			throw new IOException("not an image: " + name);

		var width = image.getWidth();
		var height = image.getHeight();
		var pixels = pixels(image);
		// A sprite with no metadata, or with metadata lacking an animation object, is a still
		// texture.
		var animation = metadata == null ? null : object(metadata, "animation");
		if(animation == null)
			return Texture.still(name, width, height, pixels);

		// An unset axis defaults to the sheet's; with neither set, frames are squares of the
		// shorter side. Only a frame size that divides the sheet exactly is accepted.
		var frameWidth = number(animation, "width", 0);
		var frameHeight = number(animation, "height", 0);
		// Example: a 16x64 sheet with neither axis set gives 16x16 frames; setting only height 32
		// gives 16x32 frames.
		if(frameWidth == 0 && frameHeight == 0)
		{
			frameWidth = Math.min(width, height);
			frameHeight = frameWidth;
		}
		else if(frameWidth == 0)
			frameWidth = width;
		else if(frameHeight == 0)
			frameHeight = height;

		// Example: a 16x48 sheet with 16x32 frames fails because 48 % 32 is 16.
		if(frameWidth > width || frameHeight > height || width % frameWidth != 0 || height % frameHeight != 0)
			throw new IOException(name + ": " + width + "x" + height + " is not made of " + frameWidth + "x" + frameHeight + " frames");
		var columns = width / frameWidth;
		// Frames are counted row by row: a 32x32 sheet of 16x16 frames has 2 columns and 4 frames.
		var count = columns * (height / frameHeight);

		// A single column is already stacked, so the copy is skipped.
		var stacked = columns == 1 ? pixels : restack(pixels, width, frameWidth, frameHeight, count);

		// A missing, non-positive or non-primitive frametime gives 1 tick.
		var defaultTime = number(animation, "frametime", 1);
		var sequence = new ArrayList<int[]>();
		var frames = animation.getAsJsonArray("frames");
		// `frames` holds bare indices and objects like `{index, time}`; without it every frame
		// plays once, in order.
		if(frames != null && ! frames.isEmpty())
			for(var frame : frames)
			{
				var index = frame.isJsonObject() ? frame.getAsJsonObject().get("index").getAsInt() : frame.getAsInt();
				// A per-frame time that is missing or not positive falls back to the sheet's
				// frametime.
				var time = frame.isJsonObject() ? number(frame.getAsJsonObject(), "time", defaultTime) : defaultTime;
				// Indices are checked against the total frame count. They may repeat, so one frame
				// can appear several times in the sequence.
				if(index < 0 || index >= count)
					throw new IOException(name + ": frame " + index + " of " + count);
				sequence.add(new int[] { index, time });
			}
		else
			for(var index = 0; index < count; index++)
				sequence.add(new int[] { index, defaultTime });

		var frameOrder = new int[sequence.size()];
		var frameTicks = new int[sequence.size()];
		for(var position = 0; position < frameOrder.length; position++)
		{
			frameOrder[position] = sequence.get(position)[0];
			frameTicks[position] = sequence.get(position)[1];
		}
		// The texture is sized as the stacked column, frameWidth wide and frameHeight * count
		// tall; interpolate is false unless present and true.
		return new Texture(name, frameWidth, frameHeight * count, stacked, frameHeight, frameOrder, frameTicks, animation.has("interpolate") && animation.get("interpolate").getAsBoolean());
	}

	/// Grey images are expanded from their raw samples, scaled to 8 bits, with an optional alpha
	/// band; everything else goes through `getRGB`.
	static int[] pixels(BufferedImage image)
	{
		var width = image.getWidth();
		var height = image.getHeight();
		// Non-grey images rely on getRGB, which converts through the image's colour model to
		// default ARGB.
		if(image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_GRAY)
			return image.getRGB(0, 0, width, height, null, 0, width);

		var raster = image.getRaster();
		var bands = raster.getNumBands();
		// Bit depth of the grey band; the alpha band's depth is read separately for each pixel.
		var depth = image.getColorModel().getComponentSize(0);
		var grey = raster.getSamples(0, 0, width, height, 0, (int[]) null);
		var alpha = bands > 1 ? raster.getSamples(0, 0, width, height, 1, (int[]) null) : null;
		var pixels = new int[width * height];
		for(var p = 0; p < pixels.length; p++)
		{
			var value = to8(grey[p], depth);
			var alphaValue = alpha == null ? 0xFF : to8(alpha[p], image.getColorModel().getComponentSize(1));
			// Grey is copied into red, green and blue; alpha is an opaque 0xFF when there is no
			// second band.
			pixels[p] = alphaValue << 24 | value << 16 | value << 8 | value;
		}
		return pixels;
	}

	private static int to8(int sample, int depth)
	{
		if(depth == 8)
			return sample;
		var max = (1 << depth) - 1;
		// Rounds to nearest: at depth 16, max is 65535 and sample 32768 gives
		// (32768*255+32767)/65535 = 128; at depth 1, sample 1 gives 255.
		return (sample * 255 + max / 2) / max;
	}

	private static int[] restack(int[] pixels, int width, int frameWidth, int frameHeight, int count)
	{
		var columns = width / frameWidth;
		var stacked = new int[frameWidth * frameHeight * count];
		for(var frame = 0; frame < count; frame++)
		{
			// Example with 2 columns of 16x16 frames: frame 3 starts at fx 16, fy 16.
			var fx = frame % columns * frameWidth;
			var fy = frame / columns * frameHeight;
			for(var row = 0; row < frameHeight; row++)
				System.arraycopy(pixels, (fy + row) * width + fx, stacked, ((frame * frameHeight) + row) * frameWidth, frameWidth);
		}
		return stacked;
	}

	private static JsonObject object(JsonObject parent, String key)
	{
		var value = parent.get(key);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	private static int number(JsonObject parent, String key, int fallback)
	{
		var value = parent.get(key);
		if(value == null || ! value.isJsonPrimitive())
			return fallback;
		var number = value.getAsInt();
		// Non-positive values count as unset, which is how 0 means default for width and height.
		return number > 0 ? number : fallback;
	}
}
