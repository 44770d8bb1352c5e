/*
 * Builds the playback schedule of a render from the selected snapshot times, the timing settings
 * and the markers. of() splits the nominal total time along the easing curve with durations(),
 * attaches each marker to its nearest snapshot with nearest(), and adds the longest marker hold
 * and, on the final snapshot, the last-frame hold. The crossfade length comes from how many
 * snapshots end up on screen, counting the reversed tail that pingpong() adds. The finished plan
 * holds an immutable copy of the shots and is queried by timestamp through require().
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The playback plan of one render: which snapshot gets how long on screen, and what the frames must show.
 *
 * <ul>
 *     <li>the {@link #shots} are the selected snapshots in index order, with their durations and the captions
 *         their markers contribute;
 *     <li>{@link #require(long)} looks a snapshot up by timestamp;
 *     <li>{@link #fadeSteps} is the number of rendered frames a crossfade uses, derived from how many
 *         snapshots are shown.
 * </ul>
 */
record PacingPlan(
    Timing timing,
    List<Shot> shots,
    int fadeSteps
) {

    static final int STEP_MILLIS = 40;

    /** The output frame cap used when sizing crossfades. */
    static final int MAX_OUTPUT_FRAMES = 1200;

    /** The separator between two markers sharing one snapshot. */
    static final String CAPTION_SEPARATOR = " \u00b7 ";

    record Shot(
        long t,
        /** The full on-screen time of this frame, marker hold and last-frame hold included. */
        int millis,
        String caption
    ) {
    }

    /**
     * Maps an easing's wire name to a weight curve; a higher weight gives a snapshot more screen
     * time.
     */
    public enum Easing {

        LINEAR("linear"),
        EASE_IN("easeIn"),
        EASE_OUT("easeOut"),
        EASE_IN_OUT("easeInOut");

        /** The ratio between the largest and the smallest weight. */
        static final double RATIO = 3.0;

        private final String wire;

        Easing(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return this.wire;
        }

        /**
         * The match is exact and case-sensitive, so an unknown or null value yields an empty
         * result and the caller picks the fallback.
         */
        static Optional<Easing> parse(String value) {
            return Arrays.stream(values()).filter(easing -> easing.wire.equals(value)).findFirst();
        }

        /**
         * The relative duration weight at {@code x}, 0 at the start to 1 at the end, between 1 and {@link #RATIO}.
         */
        double weight(double x) {
            // slow runs from 0 to 1, so the result stays between 1 and RATIO: EASE_IN weighs 3 at
            // the start and 1 at the end, and EASE_IN_OUT weighs 3 at both ends and 1 in the
            // middle.
            var slow = switch (this) {
                case LINEAR -> 0.0;
                case EASE_IN -> (1 + Math.cos(Math.PI * x)) / 2;
                case EASE_OUT -> (1 - Math.cos(Math.PI * x)) / 2;
                case EASE_IN_OUT -> (1 + Math.cos(2 * Math.PI * x)) / 2;
            };
            return 1 + 2 * slow;
        }
    }

    /**
     * Lays the selected snapshots out on the timeline: each gets its eased duration, plus the longest hold of
     * the markers nearest to it, plus the last-frame hold for the final snapshot.
     */
    static PacingPlan of(List<Long> times, Timing timing, List<Marker> markers) {
        var durations = durations(
            times.size(),
            timing.frameMillis(),
            timing.pacing().easing()
        );
        // Markers before the first or after the last snapshot get -1 and are dropped; markers
        // sharing an index keep their input order, which is their caption order.
        var byIndex = new TreeMap<Integer, List<Marker>>();
        for (var marker : markers) {
            var index = nearest(times, marker.t());
            if (index >= 0) {
                byIndex.computeIfAbsent(index, i -> new ArrayList<>()).add(marker);
            }
        }
        var shots = new ArrayList<Shot>(times.size());
        for (var index = 0; index < times.size(); index++) {
            var here = byIndex.getOrDefault(index, List.of());
            // Only the longest hold counts, so two markers of 500 and 800 ms on one snapshot add
            // 800 ms, not 1300 ms.
            var hold = here.stream().mapToInt(Marker::holdMillis).max().orElse(0);
            var last = index == times.size() - 1 ? timing.holdLastMillis() : 0;
            var caption = here.isEmpty()
                ? null
                : here.stream()
                    .map(Marker::label)
                    .collect(Collectors.joining(CAPTION_SEPARATOR));
            shots.add(new Shot(times.get(index), durations[index] + hold + last, caption));
        }
        return new PacingPlan(
            timing,
            List.copyOf(shots),
            fadeSteps(shown(times.size(), timing.pacing().pingpong()))
        );
    }

    static int shown(int count, boolean pingpong) {
        // Reuses pingpong()'s length rule on a dummy list: 5 snapshots become 8 shown, while 1 or
        // 2 stay as they are.
        return pingpong ? pingpong(Collections.nCopies(count, 0)).size() : count;
    }

    /**
     * How many render frames one crossfade uses, so that the shown snapshots and their fades stay within
     * {@link #MAX_OUTPUT_FRAMES}; at least 1 and at most 25.
     */
    static int fadeSteps(int shown) {
        // Example: 100 shown gives (1200 - 100) / 99 = 11 steps; 10 shown gives 132, capped at 25;
        // 1200 or more shown gives 0 or less, raised to 1.
        var fades = Math.max(1, shown - 1);
        return Math.clamp((MAX_OUTPUT_FRAMES - shown) / fades, 1, 25);
    }

    /** The shot of the snapshot rendered at {@code t}; throws when there is none. */
    Shot require(long t) {
        // Linear scan; when two shots share a timestamp, the first one wins.
        return shots.stream()
            .filter(shot -> shot.t == t)
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Snapshot " + t + " is not in the plan."));
    }

    /**
     * Splits {@code count} slots of {@code frameMillis} over the sequence along {@code easing}. The boundaries
     * are rounded cumulatively, so the durations add up to the exact total.
     */
    static int[] durations(int count, int frameMillis, Easing easing) {
        var weights = new double[count];
        var sum = 0.0;
        for (var index = 0; index < count; index++) {
            // Weights are sampled at slot midpoints, so the curve is never read exactly at 0 or 1.
            weights[index] = easing.weight((index + 0.5) / count);
            sum += weights[index];
        }
        // Computed as a long so a large count times frameMillis cannot overflow int.
        var total = (long) count * frameMillis;
        var durations = new int[count];
        var before = 0.0;
        for (var index = 0; index < count; index++) {
            var start = Math.round(total * before / sum);
            before += weights[index];
            // Example: EASE_IN, count 2, frameMillis 400 gives weights 2.7071 and 1.2929 (sum 4)
            // and a total of 800; the first boundary rounds 541.42 to 541 and the last takes the
            // exact total, leaving 259. A count of 0 returns an empty array.
            var end = index == count - 1 ? total : Math.round(total * before / sum);
            durations[index] = (int) (end - start);
        }
        return durations;
    }

    /** The index of the entry nearest to {@code t}, or -1 when {@code t} lies outside the list. */
    static int nearest(List<Long> times, long t) {
        // Requires times sorted ascending for the binary search; the range check also guarantees
        // that both neighbours read below exist.
        if (times.isEmpty() || t < times.getFirst() || t > times.getLast()) {
            return -1;
        }
        var found = Collections.binarySearch(times, t);
        if (found >= 0) {
            return found;
        }
        var after = -found - 1;
        // Example: times [0, 10] and t = 5 give after = 1; the distances tie, and a tie goes to
        // the later index.
        return t - times.get(after - 1) < times.get(after) - t ? after - 1 : after;
    }

    /** Appends the frames again in reverse, dropping the endpoints so neither repeats at the turn-around. */
    static <T> List<T> pingpong(List<T> forward) {
        // Works on a copy, so the caller's list is left unchanged; [a, b, c, d] becomes [a, b, c,
        // d, c, b].
        var both = new ArrayList<>(forward);
        for (var index = forward.size() - 2; index >= 1; index--) {
            both.add(forward.get(index));
        }
        return both;
    }

    boolean pingpong() {
        return this.timing.pacing().pingpong();
    }

    int crossfadeMillis() {
        return this.timing.pacing().crossfadeMillis();
    }
}
