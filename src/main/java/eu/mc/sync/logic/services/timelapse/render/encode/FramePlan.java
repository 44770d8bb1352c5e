/*
 * Holds the result of one planning pass. of sorts snapshots by time, lets FrameSelection pick the
 * frames, and builds the PacingPlan from the selected times. The constructor numbers the selection
 * into Frame records, and the selected snapshots are kept so position can map any time onto the
 * plan.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The exact frame list one render run encodes, chosen by {@link FrameSelection}, together with its pacing.
 */
public final class FramePlan {
	/**
	 * One planned frame: the snapshot shown, its output index and its {@code position} in [0, 1] through the
	 * sequence.
	 */
	public record Frame(long snapshotTime, int index, double position) {
	}

	private final List<SnapshotRef> selected;
	private final List<Frame> frames;
	private final PacingPlan pacing;

	private FramePlan(List<SnapshotRef> selected, PacingPlan pacing) {
		this.selected = selected;
		this.pacing = pacing;
		// For example, five selected snapshots give positions 0, 0.25, 0.5, 0.75 and 1.
		List<Frame> frames = new ArrayList<>(selected.size());
		for (int i = 0; i < selected.size(); i++) {
			frames.add(new Frame(selected.get(i).t(), i, FrameSelection.position(i, selected.size())));
		}
		this.frames = List.copyOf(frames);
	}

	/**
	 * Sorts the snapshots by time, selects the frames and paces them; markers count only when the pacing settings
	 * ask for them.
	 */
	public static FramePlan of(List<SnapshotRef> snapshots, RenderJobSettings settings, List<Marker> markers) {
		// The stream sort is stable, so snapshots with equal times keep their input order.
		List<SnapshotRef> ordered = snapshots.stream().sorted(Comparator.comparingLong(SnapshotRef::t)).toList();
		List<SnapshotRef> selected = List.copyOf(FrameSelection.select(ordered, settings.range(), settings.maxFrames(), settings.pacing()));
		// Markers are dropped entirely unless pacing.markers() is set.
		return new FramePlan(selected, PacingPlan.of(selected.stream().map(SnapshotRef::t).toList(), Timing.of(settings), settings.pacing().markers() ? markers : List.of()));
	}

	public List<Frame> frames() {
		return frames;
	}

	public boolean isEmpty() {
		return frames.isEmpty();
	}

	/**
	 * The position in [0, 1] a snapshot time sits at in this plan: that of the last selected frame at or before it.
	 */
	public double position(long snapshotTime) {
		return FrameSelection.position(selected, snapshotTime);
	}

	PacingPlan pacing() {
		return pacing;
	}

}
