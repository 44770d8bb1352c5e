/*
 * Computes crossfade timing and the blended pictures in between. fadeMillis caps the fade at half
 * a shot, steps divides it into sub-frames with rising alphas, and blend, pixel by pixel through
 * mix, produces each sub-frame's picture.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Crossfade between consecutive shots: a short fade, at most half the shot, split into blended sub-frames.
 */
final class Crossfade {
	private Crossfade() {
	}

	/**
	 * The fade length in milliseconds: the requested crossfade, at most half the shot.
	 */
	static int fadeMillis(int shotMillis, int crossfadeMillis) {
		// For example, a 1000 ms shot with a 300 ms crossfade fades for 300 ms; a 400 ms shot
		// fades for only 200 ms.
		return Math.min(crossfadeMillis, shotMillis / 2);
	}

	/**
	 * One sub-frame of a fade: the share of the next image in the blend and the sub-frame's duration.
	 */
	record Step(double alpha, int millis) {
	}

	/**
	 * The fade split into sub-frames of about 40 ms each, at least one and at most {@code maxSteps}. The alpha rises
	 * evenly without reaching 0 or 1, and the durations add up to {@code fadeMillis}.
	 */
	static List<Step> steps(int fadeMillis, int maxSteps) {
		if (fadeMillis <= 0) {
			return List.of();
		}
		// A maxSteps of 0 or less still allows one step.
		int count = Math.clamp(Math.round(fadeMillis / (float) PacingPlan.STEP_MILLIS), 1, Math.max(1, maxSteps));
		List<Step> steps = new ArrayList<>(count);
		for (int i = 1; i <= count; i++) {
			// Boundaries are rounded, and each duration is end minus begin, so the durations
			// always add up to fadeMillis. For example, 100 ms gives 3 steps of 33, 34 and 33 ms
			// with alphas 0.25, 0.5 and 0.75.
			int begin = Math.round((float) (fadeMillis * (i - 1)) / count);
			int end = Math.round((float) (fadeMillis * i) / count);
			steps.add(new Step((double) i / (count + 1), end - begin));
		}
		return steps;
	}

	/**
	 * The two images linearly mixed pixel by pixel. {@code alpha} is the share of {@code to} in the result.
	 */
	static BufferedImage blend(BufferedImage from, BufferedImage to, double alpha) {
		int width = from.getWidth(), height = from.getHeight();
		// The result takes from's image type, and to is read over from's width and height.
		BufferedImage mixed = new BufferedImage(width, height, from.getType());
		int[] a = from.getRGB(0, 0, width, height, null, 0, width);
		int[] b = to.getRGB(0, 0, width, height, null, 0, width);
		for (int i = 0; i < a.length; i++) {
			a[i] = mix(a[i], b[i], alpha);
		}
		mixed.setRGB(0, 0, width, height, a, 0, width);
		return mixed;
	}

	/**
	 * One packed ARGB pixel mixed: the alphas interpolate linearly, and each color is weighted by its side's
	 * opacity, so a fully transparent pixel contributes no color.
	 */
	static int mix(int from, int to, double alpha) {
		double fromVisibility = (from >>> 24) * (1 - alpha);
		double toVisibility = (to >>> 24) * alpha;
		double visibility = fromVisibility + toVisibility;
		int result = (int) Math.round(visibility) << 24;
		// Both sides fully transparent: return zero without dividing by zero.
		if (visibility == 0.0) {
			return result;
		}
		for (int shift = 0; shift < 24; shift += 8) {
			// For example, opaque red blended into a fully transparent pixel at 0.5 gives alpha
			// 128 with red still 255, instead of fading toward black.
			double value = ((from >>> shift & 0xFF) * fromVisibility + (to >>> shift & 0xFF) * toVisibility) / visibility;
			result |= (int) Math.round(value) << shift;
		}
		return result;
	}
}
