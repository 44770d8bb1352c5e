/*
 * Holds one attribute's keyframes as an ordered list of segments with an easing and an optional
 * period, and produces its value at any time. of reads the modifier, keyframes and ease from JSON
 * and builds the segments. sample folds the time into the period, finds the first segment that has
 * not yet ended, and eases between that segment's end values.
 */
package eu.mc.sync.logic.services.timelapse.render.light;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One attribute's keyframed animation track.
 *
 * A periodic track also gets a segment from the last keyframe, a period
 * earlier, to the first, and one from the last to the first a period later,
 * so the cycle turns without a jump. A single keyframe holds its value.
 */
final class Track {
    private record Segment(float[] from, long fromTicks, float[] to, long toTicks) {
    }

    final Attribute attribute;
    final Modifier modifier;
    private final Easing easing;
    private final int period;
    private final List<Segment> segments;

    private Track(Attribute attribute, Modifier modifier, Easing easing, int period, List<Segment> segments) {
        this.attribute = attribute;
        this.modifier = modifier;
        this.easing = easing;
        this.period = period;
        this.segments = segments;
    }

    /**
     * Builds the track for a keyframed modifier, or null when there is none.
     */
    static Track of(Attribute attribute, JsonObject track, int period) {
        Modifier modifier = Modifier.of(track.has("modifier") ? track.get("modifier").getAsString() : null);
        // The track is skipped when Modifier.of yields null or the object has no keyframes array.
        if (modifier == null || !track.has("keyframes")) return null;

        List<Long> ticks = new ArrayList<>();
        List<float[]> values = new ArrayList<>();

        for (JsonElement element : track.getAsJsonArray("keyframes")) {
            JsonObject keyframe = element.getAsJsonObject();

            // Keyframes keep the given order and are never sorted. The search in sample assumes
            // the ticks ascend.
            ticks.add(keyframe.get("ticks").getAsLong());
            values.add(attribute.parse(keyframe.get("value")));
        }

        // An empty keyframe array is also skipped, so segments always receives at least one
        // keyframe.
        if (ticks.isEmpty()) return null;

        // Attributes that don't interpolate hold each keyframe's value.
        Easing easing = attribute.interpolates() ? Easing.of(track.get("ease")) : Easing.CONSTANT;

        return new Track(attribute, modifier, easing, period, segments(ticks, values, period));
    }

    // A single keyframe becomes one empty segment; a periodic track gets the
    // wrapping segments before and after the keyframes.
    private static List<Segment> segments(List<Long> ticks, List<float[]> values, int period) {
        int last = ticks.size() - 1;
        List<Segment> segments = new ArrayList<>();

        if (last == 0) {
            // With both ends at tick 0 and one value, every sample returns a copy of that value.
            segments.add(new Segment(values.get(0), 0, values.get(0), 0));
            return segments;
        }

        if (period > 0) {
            // Example: period 24000 with keyframes at 1000 and 13000 gives segments -11000 to
            // 1000, 1000 to 13000, and 13000 to 25000.
            segments.add(new Segment(values.get(last), ticks.get(last) - period, values.get(0), ticks.get(0)));
        }

        for (int i = 0; i < last; i++) {
            segments.add(new Segment(values.get(i), ticks.get(i), values.get(i + 1), ticks.get(i + 1)));
        }

        if (period > 0) {
            segments.add(new Segment(values.get(last), ticks.get(last), values.get(0), ticks.get(0) + period));
        }

        return segments;
    }

    /**
     * Samples the track at the given time.
     */
    float[] sample(long time) {
        // floorMod keeps negative times inside zero to period. Without a period the raw time is
        // used.
        long at = period > 0 ? Math.floorMod(time, period) : time;
        Segment segment = segments.get(segments.size() - 1);

        // The first segment whose end is still ahead; times past every
        // segment fall to the last one.
        for (Segment candidate : segments) {
            if (at < candidate.toTicks) {
                segment = candidate;
                break;
            }
        }

        // Copies are returned so that a caller changing the result leaves the stored keyframe
        // values intact.
        if (at <= segment.fromTicks) return segment.from.clone();
        if (at >= segment.toTicks) return segment.to.clone();

        // Here fromTicks < at < toTicks, so the divisor is positive and the fraction lies strictly
        // between 0 and 1 before easing. Example: at 500 in the -11000 to 1000 segment gives 11500
        // / 12000.
        float alpha = easing.apply((float) (at - segment.fromTicks) / (segment.toTicks - segment.fromTicks));
        float[] result = new float[segment.from.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = segment.from[i] + alpha * (segment.to[i] - segment.from[i]);
        }

        return result;
    }
}
