/*
 * Applies the selection steps in order (range, unchanged-skipping, thinning) and maps indices to
 * positions in [0, 1]. Thinning either spaces picks evenly by index or, with activity pacing,
 * spaces them evenly over a cumulative weight built by gaps, so stretches with many block changes
 * get more frames.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.IntStream;

/**
 * Picking which snapshots make it into the output:
 * <ul>
 *   <li>In range: only snapshots whose time the settings' range contains.</li>
 *   <li>{@link RenderJobSettings.Pacing#skipUnchanged()} drops unchanged snapshots, except the first one kept and
 *       the last one in range.</li>
 *   <li>Thin to the cap: evenly spaced by index, or, with {@link RenderJobSettings.Pacing#activity()}, weighted by
 *       block changes. See {@link #byActivity}.</li>
 * </ul>
 */
final class FrameSelection {
	/**
	 * The share of the activity timeline spread evenly over all steps; the rest is split by block changes.
	 */
	static final double EVEN_SHARE = 0.25;

	private FrameSelection() {
	}

	/**
	 * The snapshots to render: range, unchanged-skipping and thinning applied.
	 */
	static List<SnapshotRef> select(List<SnapshotRef> snapshots, RenderJobSettings.Range range, int maxFrames,
									RenderJobSettings.Pacing pacing) {
		List<SnapshotRef> inRange = snapshots.stream().filter(snapshot -> range.contains(snapshot.t())).toList();
		List<SnapshotRef> kept = new ArrayList<>();
		for (int i = 0; i < inRange.size(); i++) {
			boolean lastOfRun = i == inRange.size() - 1;
			// For example, unchanged flags F, T, T, F, T with skipping keep indices 0, 3 and 4. An
			// unchanged first snapshot is still kept, because nothing was kept yet.
			if (!pacing.skipUnchanged() || !inRange.get(i).unchanged() || lastOfRun || kept.isEmpty()) {
				kept.add(inRange.get(i));
			}
		}
		return pacing.activity() ? byActivity(kept, maxFrames) : thin(kept, maxFrames);
	}

	/**
	 * The position of time {@code t}: that of the last selected snapshot at or before it, or of the first one when
	 * {@code t} lies before all of them.
	 */
	static double position(List<SnapshotRef> selected, long t) {
		int i = 0;
		// A linear scan over the sorted selection; an empty selection gives 0.
		while (i + 1 < selected.size() && selected.get(i + 1).t() <= t) {
			i++;
		}
		return position(i, selected.size());
	}

	/**
	 * The position of output index {@code i} out of {@code count}, 0 through 1 (a single frame sits at 0).
	 */
	static double position(int i, int count) {
		return count <= 1 ? 0 : i / (double) (count - 1);
	}

	/**
	 * Keeps at most {@code max} entries, evenly spaced, first and last in; only the last when {@code max} is 1 or
	 * less.
	 */
	static <T> List<T> thin(List<T> entries, int max) {
		if (entries.size() <= max) {
			return entries;
		}
		if (max <= 1) {
			return List.of(entries.getLast());
		}
		List<T> kept = new ArrayList<>(max);
		// Entries outnumber max here, so step exceeds 1 and the rounded indices never repeat. For
		// example, 11 entries with max 4 gives a step of 3.33 and indices 0, 3, 7 and 10.
		double step = (double) (entries.size() - 1) / (max - 1);
		for (int i = 0; i < max; i++) {
			kept.add(entries.get((int) Math.round(i * step)));
		}
		return kept;
	}

	/**
	 * Activity-weighted thinning: picks evenly spaced points on the cumulative {@link #gaps} scale, then fills the
	 * slots lost to collisions with the inner entries that have the largest gaps. Falls back to {@link #thin} when
	 * nothing needs dropping or {@code max} is 2 or less.
	 */
	static List<SnapshotRef> byActivity(List<SnapshotRef> entries, int max) {
		if (entries.size() <= max || max <= 2) {
			return thin(entries, max);
		}
		double[] gap = gaps(entries);
		double[] cumulative = new double[entries.size()];
		for (int i = 1; i < entries.size(); i++) {
			cumulative[i] = cumulative[i - 1] + gap[i];
		}
		double total = cumulative[entries.size() - 1];
		TreeSet<Integer> kept = new TreeSet<>();
		int cursor = 0;
		for (int out = 0; out < max; out++) {
			double wanted = total * out / (max - 1);
			// The cursor only moves forward and stops at the first entry whose cumulative weight
			// reaches the target. The first target is 0, so entry 0 is taken. The cursor is capped
			// at the last index, which the final target always reaches.
			while (cursor < entries.size() - 1 && cumulative[cursor] < wanted) {
				cursor++;
			}
			// A step heavier than the spacing covers several targets that land on the same index,
			// and the TreeSet drops these duplicates.
			kept.add(cursor);
		}
		// The lost slots are refilled with unkept inner entries, heaviest gap first; the first and
		// last entries are already in. The TreeSet yields indices in ascending order, so the
		// output stays in time order.
		IntStream.range(1, entries.size() - 1).boxed()
				.filter(i -> !kept.contains(i))
				.sorted(Comparator.comparingDouble((Integer i) -> gap[i]).reversed())
				.limit(max - kept.size())
				.forEach(kept::add);
		return kept.stream().map(entries::get).toList();
	}

	/**
	 * The weight of each step from the previous entry: an even share ({@link #EVEN_SHARE}) spread over all steps plus
	 * the rest in proportion to the step's block change. Without any change all steps weigh the same. Index 0 stays 0.
	 */
	static double[] gaps(List<SnapshotRef> entries) {
		int divisor = entries.size() - 1;
		double[] gap = new double[entries.size()];
		long totalChange = 0;
		for (int i = 1; i < entries.size(); i++) {
			totalChange += Math.abs(entries.get(i).blocks() - entries.get(i - 1).blocks());
		}
		double evenShare = totalChange == 0 ? 1 : EVEN_SHARE;
		for (int i = 1; i < entries.size(); i++) {
			long change = Math.abs(entries.get(i).blocks() - entries.get(i - 1).blocks());
			// The gaps always add up to 1. For example, blocks 100, 100, 300, 300 have a total
			// change of 200 and give gaps 0.083, 0.833 and 0.083.
			gap[i] = evenShare / divisor + (totalChange == 0 ? 0 : (1 - evenShare) * change / totalChange);
		}
		return gap;
	}
}
