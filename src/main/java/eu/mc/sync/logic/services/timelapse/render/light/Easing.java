/*
 * Turns a keyframe progress t, from 0 to 1, into eased progress. of picks the easing from a
 * timeline's JSON. The cubic bézier has fixed end points (0, 0) and (1, 1). It finds the curve
 * parameter whose x equals the input and returns that parameter's y.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/// A keyframe easing: linear, constant, or a cubic bézier.
abstract class Easing {

	abstract float apply(float t);

	/// The easing a timeline names — a `cubic_bezier` object, a bare `constant`, or linear
	/// for anything else, absence included.
	static Easing of(final JsonElement json) {
		if (json == null || json.isJsonNull()) return LINEAR;

		if (json.isJsonPrimitive()) return "constant".equals(json.getAsString()) ? CONSTANT : LINEAR;

		final JsonObject object = json.getAsJsonObject();

		if (!object.has("cubic_bezier")) return LINEAR;

		final JsonArray bezier = object.getAsJsonArray("cubic_bezier");

		// The array is read as x1, y1, x2, y2, the two inner control points.
		return new CubicBezier(bezier.get(0).getAsFloat(), bezier.get(1).getAsFloat(), bezier.get(2).getAsFloat(), bezier.get(3).getAsFloat());
	}

	static final Easing LINEAR = new Easing() {
		@Override
		float apply(final float t) {return t;}
	};

	static final Easing CONSTANT = new Easing() {
		// Returns 0 for every t.
		@Override
		float apply(final float t) {return 0.0f;}
	};

	/// A cubic bézier's two control points as the x and y polynomial coefficients.
	static final class CubicBezier extends Easing {

		private final float xa, xb, xc;
		private final float ya, yb, yc;

		CubicBezier(final float x1, final float y1, final float x2, final float y2) {
			// These are the power-basis coefficients of x(t) = a·t³ + b·t² + c·t, with end points
			// 0 and 1. sampleX and apply evaluate them in Horner form.
			this.xa = 3.0f * x1 - 3.0f * x2 + 1.0f;
			this.xb = -6.0f * x1 + 3.0f * x2;
			this.xc = 3.0f * x1;
			this.ya = 3.0f * y1 - 3.0f * y2 + 1.0f;
			this.yb = -6.0f * y1 + 3.0f * y2;
			this.yc = 3.0f * y1;
		}

		@Override
		float apply(final float x) {
			final var t = this.solve(x);

			return ((this.ya * t + this.yb) * t + this.yc) * t;
		}

		/// The curve parameter whose x is `x`: a few steps of Newton's method seeded at
		/// `t = x`, then bisection where Newton does not settle.
		private float solve(final float x) {
			var t = x;
			for (int iteration = 0; iteration < 4; ++iteration) {
				final var error = this.sampleX(t) - x;
				if (Math.abs(error) < 1.0E-5f) return t;
				// dx/dt at t. A slope below 1e-5, including a negative one, stops Newton and hands
				// over to bisection.
				final var slope = (3.0f * this.xa * t + 2.0f * this.xb) * t + this.xc;
				if (slope < 1.0E-5f) break;
				// Each Newton step is clamped to ±0.25 so a shallow slope cannot throw t far
				// outside 0..1.
				t -= Math.max(-0.25f, Math.min(0.25f, error / slope));
			}
			// Bisection over [0, 1], starting from Newton's last guess.
			var low = 0.0f;
			var high = 1.0f;
			// The first pass tests Newton's last t rather than the midpoint, so a close guess
			// returns at once. Later passes halve [low, high].
			while (low < high) {
				final var error = this.sampleX(t) - x;
				if (Math.abs(error) < 1.0E-5f) return t;
				// Taking x(t) as increasing, a negative error means the answer lies above t. For
				// the linear-looking curve (0, 0, 1, 1), x(0.5) = 0.5.
				if (error < 0.0f) low = t;
				else high = t;
				t = (high + low) / 2.0f;
			}

			return t;
		}

		private float sampleX(final float t) {return ((this.xa * t + this.xb) * t + this.xc) * t;}

	}

}
