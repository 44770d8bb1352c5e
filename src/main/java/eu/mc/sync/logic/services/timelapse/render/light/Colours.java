/*
 * Converts between packed ARGB ints, hex strings and 0-1 float components for the lighting code.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

/// Colour conversions between packed ARGB ints and 0-1 float components.
final class Colours {

	private Colours() {}

	/// Parses a hex colour, with or without a leading `#`: `rrggbb`, made opaque, or `aarrggbb`.
	static float[] parse(final String hex, final boolean keepAlpha) {
		final var digits = hex.startsWith("#") ? hex.substring(1) : hex;
		// Parsed as a long so that eight digits with the top bit set, such as "ff000000", do not
		// overflow the way an int parse would.
		var argb = Long.parseLong(digits, 16);
		// Six digits or fewer are made opaque: "ff0000" becomes 0xffff0000. Longer strings keep
		// their own alpha byte.
		if (digits.length() <= 6) argb |= 0xff000000L;
		return unpack((int) argb, keepAlpha);
	}

	/// Splits a packed ARGB int into r, g, b components, followed by alpha when asked.
	static float[] unpack(final int argb, final boolean keepAlpha) {
		final var r = (argb >> 16 & 0xff) / 255.0f;
		final var g = (argb >> 8 & 0xff) / 255.0f;
		final var b = (argb & 0xff) / 255.0f;

		// The >>> keeps alpha 0xff at 255 rather than a negative value.
		return keepAlpha ? new float[]{r, g, b, (argb >>> 24) / 255.0f} : new float[]{r, g, b};
	}

	/// Packs `rrggbb` components back into an opaque ARGB int.
	static int pack(final float r, final float g, final float b) {
		return 0xff000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
	}

	/// Clamps a component to 0-1 and scales it to 0-255, so over-bright light clamps
	/// rather than wrapping.
	private static int channel(final float component) {
		// For example, 1.2 clamps to 255, -0.1 to 0, and 0.5 gives 127.5, which rounds to 128.
		return Math.round(Math.max(0.0f, Math.min(1.0f, component)) * 255.0f);
	}

}
