/*
 * All methods are static and keep no state between scans. detect filters the chunks, passes them
 * to groups, which joins neighbours with a union-find, and turns each group into a candidate or
 * null through candidate. It then drops covered candidates, sorts the rest and caps them.
 * candidate sums a group's evidence, frames it with BuiltFrame and cut, and converts each signal
 * into bounded points.
 */
package eu.mc.sync.logic.services.timelapse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the chunk stats and stay accrual into area candidates: built chunks are
 * grouped when they sit within a small reach of each other, and each group that
 * passes the sensitivity thresholds becomes one candidate, scored from its built
 * blocks, the longest dwell in it (recorded stays or live activity) and its
 * most recent visit. A candidate that an existing area already covers by half
 * is skipped.
 */
final class AutoDetector {

    /** How many chunks apart two built chunks may be and still join one group. */
    static final int REACH = 2;
    /** At most this many candidates are proposed per scan. */
    static final int MAX_CANDIDATES = 16;
    /** Score weights: the total size is normalized to FULL_BUILT, presence to
     *  FULL_MINUTES, activity to FULL_ACTIVE_MINUTES. */
    static final int BUILT_POINTS = 50;
    static final int STAY_POINTS = 30;
    static final int RECENT_POINTS = 20;
    static final int FULL_BUILT = 6000;
    static final int FULL_MINUTES = 3000;
    /** A record seen within a day scores fully; older records decay linearly
     *  to zero at this many days. */
    static final int STALE_DAYS = 30;
    /** This many active minutes count as fully recent activity. */
    static final double FULL_ACTIVE_MINUTES = 60.0;

    /**
     * Milliseconds in a day, 86,400,000, as a double so that ageDays keeps its fraction.
     */
    private static final double DAY_MILLIS = 24d * 60 * 60 * 1000;

    private AutoDetector() {
    }

    /**
     * @param built     retained chunk stats for the profile
     * @param stays     recorded dwell ticks per chunk
     * @param activity  live active minutes per chunk
     * @param settings  the detection settings
     * @param taken     footprints of the profile's existing areas
     * @param now       the current time, for recency scoring
     * @return ranked candidates, best first, at most {@link #MAX_CANDIDATES}
     */
    static List<Candidate> detect(Collection<BuiltChunk> built, Stays stays, Map<ChunkKey, Double> activity,
            AutoDetectSettings settings, Collection<WorldBox> taken, long now) {
        // Thresholds are resolved once per scan and shared by the filter and every group check.
        final Sensitivity wanted = settings.thresholds();
        // Only chunks with an extent and enough built blocks take part in grouping.
        final List<BuiltChunk> belonging = new ArrayList<>();
        for (final BuiltChunk chunk : built) {
            if (chunk.extent() != null && chunk.built() >= wanted.builtToBelong()) {
                belonging.add(chunk);
            }
        }
        final List<Candidate> candidates = new ArrayList<>();
        for (final List<BuiltChunk> group : groups(belonging)) {
            final Candidate candidate = candidate(group, stays, activity, settings, wanted, now);
            if (candidate != null && !isTaken(candidate, taken)) {
                candidates.add(candidate);
            }
        }
        // Highest score comes first. Collections.sort is stable, so equal scores keep the group
        // order, which comes from a HashMap and is not fixed.
        Collections.sort(candidates, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate left, Candidate right) {
                return Integer.compare(right.score(), left.score());
            }
        });
        // subList returns a view over the sorted list, not a copy.
        return candidates.size() > MAX_CANDIDATES
                ? candidates.subList(0, MAX_CANDIDATES) : candidates;
    }

    private static Candidate candidate(List<BuiltChunk> group, Stays stays, Map<ChunkKey, Double> activity,
            AutoDetectSettings settings, Sensitivity wanted, long now) {
        // Groups below the minimum chunk count are rejected before anything is summed.
        if (group.size() < wanted.minChunks()) {
            return null;
        }
        BuiltChunk heart = group.get(0);
        // Starting below zero lets the first chunk with zero or more minutes become the heart, so
        // a group with no dwell still has one.
        double heartMinutes = -1.0;
        int built = 0;
        long stayed = 0;
        double activeRecent = 0;
        long seenRecent = 0;
        for (final BuiltChunk chunk : group) {
            built += chunk.built();
            // Ticks become whole minutes at 1200 ticks each, which is 20 ticks a second; 3599
            // ticks give 2 minutes.
            final long remembered = stays.ticks(chunk.key()) / Stays.TICKS_PER_MINUTE;
            final double activeMinutes = activityOf(activity, chunk.key());
            // Recorded stays keep only the longest single chunk, while live activity is summed
            // across the group and the newest seen stamp is kept.
            stayed = Math.max(stayed, remembered);
            activeRecent += activeMinutes;
            seenRecent = Math.max(seenRecent, stays.seenMillis(chunk.key()));
            // The heart is the chunk with the most dwell; ties go to the more built one.
            final double chunkMinutes = Math.max(remembered, activeMinutes);
            if (chunkMinutes > heartMinutes || chunkMinutes == heartMinutes && chunk.built() > heart.built()) {
                heart = chunk;
                heartMinutes = chunkMinutes;
            }
        }
        // The longest recorded stay or the summed live activity, whichever is larger.
        final long minutes = Math.max(stayed, Math.round(activeRecent));
        if (built < wanted.builtInGroup() || minutes < wanted.minMinutes()) {
            return null;
        }
        final Box extent = BuiltFrame.around(group, settings.margin());
        if (extent == null) {
            return null;
        }
        // Shifting the chunk coordinate left by 4 gives its first block, and adding 8 its middle:
        // chunk 3 leads at block 56, chunk -1 at -8.
        final int leadX = (heart.key().x() << 4) + 8;
        final int leadZ = (heart.key().z() << 4) + 8;
        final Box framing = cut(extent, leadX, leadZ, settings.maxSize());
        // 1500 built blocks give sqrt(0.25) = 0.5 of 50, so 25, and 6000 or more give all 50.
        // Dwell of 54 minutes gives ln 55 / ln 3001, about 0.5, so 15 of 30. Thirty active minutes
        // give 0.5 of 20, so 10, unless the stamp is fresher.
        final Candidate.Evidence evidence = new Candidate.Evidence(
                group.size(),
                built,
                minutes,
                Math.round(activeRecent),
                seenRecent,
                points(BUILT_POINTS, Math.sqrt(built / (double) FULL_BUILT)),
                // Dwell saturates logarithmically.
                points(STAY_POINTS, Math.log1p(minutes) / Math.log1p(FULL_MINUTES)),
                // Recency is the larger of live activity and the freshness of the recorded stamp.
                points(RECENT_POINTS,
                        Math.max(activeRecent / FULL_ACTIVE_MINUTES, freshness(seenRecent, now))));
        // The candidate takes its world from the group's first chunk.
        return new Candidate(group.get(0).key().world(), framing, evidence, true);
    }

    private static int points(int maximum, double fraction) {
        // The fraction is clamped to [0, 1] before scaling, and Math.round rounds halves up.
        return (int) Math.round(maximum * Math.max(0, Math.min(1, fraction)));
    }

    /** The recency factor in [0, 1]: fully fresh within a day, then linearly
     *  stale down to zero at {@link #STALE_DAYS}. Zero when nothing was ever
     *  recorded. */
    static double freshness(long seenMillis, long now) {
        if (seenMillis <= 0) {
            return 0;
        }
        // A stamp later than now counts as age zero and so is fully fresh.
        final double ageDays = Math.max(0, now - seenMillis) / DAY_MILLIS;
        // Example: an age of 15.5 days gives 1 - 14.5 / 29 = 0.5, and 30 days or more give 0.
        return ageDays <= 1 ? 1 : Math.max(0, 1 - (ageDays - 1) / (STALE_DAYS - 1));
    }

    /** Squeezes the frame into the max side where needed, cutting each
     *  oversized horizontal axis around the lead point, and caps its height
     *  at 1024 blocks. */
    static Box cut(Box extent, int leadX, int leadZ, int maxSize) {
        final int[] x = cutAxis(extent.minX(), extent.maxX(), leadX, maxSize);
        final int[] z = cutAxis(extent.minZ(), extent.maxZ(), leadZ, maxSize);
        // The top is held at minY + 1023, so the frame is never taller than 1024 rows; minY itself
        // stays.
        final int maxY = Math.min(extent.maxY(), extent.minY() + TimelapseConfig.MAX_EDGE - 1);
        return Box.of(x[0], extent.minY(), z[0], x[1], maxY, z[1]);
    }

    /** One axis of the cut, as {from, to}: unchanged when it fits. */
    private static int[] cutAxis(int from, int to, int focus, int maxSize) {
        if (to - from + 1 <= maxSize) {
            return new int[]{from, to};
        }
        // A window of maxSize is centred on focus, then pulled back inside [from, to]. For 0 to
        // 999 with size 384, focus 56 gives 0 to 383 and focus 900 gives 616 to 999.
        final int start = Math.max(from, Math.min(to - maxSize + 1, focus - maxSize / 2));
        return new int[]{start, start + maxSize - 1};
    }

    /**
     * One covering area is enough to skip the candidate; an empty collection skips none.
     */
    private static boolean isTaken(Candidate candidate, Collection<WorldBox> taken) {
        for (final WorldBox box : taken) {
            if (box.coversHalfOf(candidate.world(), candidate.box())) {
                return true;
            }
        }
        return false;
    }

    /** Groups the built chunks by the {@link #REACH} chunk neighborhood. */
    static List<List<BuiltChunk>> groups(List<BuiltChunk> members) {
        // Each member starts as its own set; indexes are positions in members.
        final int[] parent = new int[members.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        final Map<ChunkKey, Integer> byKey = new HashMap<>();
        for (int i = 0; i < members.size(); i++) {
            // A duplicate key keeps only the last index here, but the earlier entry still links to
            // it through its own key at offset (0, 0).
            byKey.put(members.get(i).key(), i);
        }
        for (int i = 0; i < members.size(); i++) {
            final ChunkKey key = members.get(i).key();
            // With REACH 2 the 5 by 5 neighbourhood links chunks up to two apart on each axis,
            // diagonals included. Linking is transitive, so chunks at x 0 and x 4 join through one
            // at x 2.
            for (int dx = -REACH; dx <= REACH; dx++) {
                for (int dz = -REACH; dz <= REACH; dz++) {
                    final Integer other = byKey.get(key.offset(dx, dz));
                    if (other != null) {
                        // One root is made to point at the other; which side wins does not change
                        // the resulting groups.
                        parent[find(parent, i)] = find(parent, other);
                    }
                }
            }
        }
        final Map<Integer, List<BuiltChunk>> grouped = new HashMap<>();
        for (int i = 0; i < members.size(); i++) {
            grouped.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(members.get(i));
        }
        // Group order follows the HashMap and is not fixed.
        return new ArrayList<>(grouped.values());
    }

    private static int find(int[] parent, int index) {
        while (parent[index] != index) {
            // Each visited entry is pointed at its grandparent, which halves the path for later
            // lookups.
            parent[index] = parent[parent[index]];
            index = parent[index];
        }
        return index;
    }

    private static double activityOf(Map<ChunkKey, Double> activity, ChunkKey key) {
        final Double value = activity.get(key);
        // A chunk with no live activity counts as zero minutes.
        return value == null ? 0 : value;
    }
}
