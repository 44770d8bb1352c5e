/*
 * Paints the End's background by projecting each ray onto the face of a cube around the eye. It
 * tiles a texture 16 times across that face and blends the darkened texel over the existing colour
 * by its alpha.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import eu.mc.sync.logic.services.timelapse.render.api.Texture;

/// The End's sky: a texture tiled across each face of a cube around the eye, darkened to
/// [#SHADE] and blended over the sky by its alpha.
final class EndSky {

	/// The darkening applied to the texture.
	private static final float SHADE = 0.15686275f;

	/// How many times the texture tiles across one face.
	private static final float TILES = 16.0f;

	private final Texture texture;

	EndSky(final Texture texture) {
		this.texture = texture;
	}

	/// Blends the texel the ray `(dx, dy, dz)` sees onto `rgb` in place, by the texel's alpha.
	void blend(final float dx, final float dy, final float dz, final float[] rgb) {
		final var ax = Math.abs(dx);
		final var ay = Math.abs(dy);
		final var az = Math.abs(dz);
		float u, v;
		// The axis with the largest component picks the face, with ties going to y and then x.
		// Dividing by it puts u and v in -1..1.
		if (ay >= ax && ay >= az) {
			u = dx / ay;
			v = dz / ay;
		} else if (ax >= az) {
			u = dz / ax;
			v = dy / ax;
		} else {
			u = dx / az;
			v = dy / az;
		}
		final var w = this.texture.width();
		// (u + 1) / 2 maps to 0..1, then TILES × w texels. floorMod repeats the texture, so u = 0
		// lands at 8w, which is texel 0.
		final var i = Math.floorMod((int) Math.floor((u + 1.0f) / 2.0f * TILES * w), w);
		// v is scaled by the width as well, but wrapped by frameHeight, so rows stay inside the
		// first frame.
		final var j = Math.floorMod((int) Math.floor((v + 1.0f) / 2.0f * TILES * w), this.texture.frameHeight());
		final var argb = this.texture.argb()[i + j * w];
		final var alpha = (argb >>> 24) / 255.0f;
		// Moves each channel toward the shaded texel by the texel's alpha: alpha 1 replaces the
		// colour, and alpha 0 leaves it unchanged.
		rgb[0] += alpha * ((argb >> 16 & 0xff) / 255.0f * SHADE - rgb[0]);
		rgb[1] += alpha * ((argb >> 8 & 0xff) / 255.0f * SHADE - rgb[1]);
		rgb[2] += alpha * ((argb & 0xff) / 255.0f * SHADE - rgb[2]);
	}

}
