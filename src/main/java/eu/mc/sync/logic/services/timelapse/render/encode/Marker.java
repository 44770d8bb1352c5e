/*
 * Holds one timeline marker and parses a JSON array of markers through Lenient, so malformed
 * entries make the list shorter instead of causing an error.
 */
package eu.mc.sync.logic.services.timelapse.render.encode;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A labelled point in the timeline. */
public record Marker(long t, String label, int holdMillis) {
  public static final int MAX_MARKERS = 50;
  public static final int MAX_LABEL = 60;
  public static final int MAX_HOLD_MILLIS = 10_000;

  /**
   * Reads the recording's markers leniently: entries without a time or a label are skipped, at
   * most {@link #MAX_MARKERS} are kept, and labels are cut to {@link #MAX_LABEL} characters
   * without splitting a code point.
   */
  public static List<Marker> parseAll(JsonElement json) {
    List<Marker> markers = new ArrayList<>();
    if (json == null || !json.isJsonArray()) {
      return markers;
    }
    for (JsonElement entry : json.getAsJsonArray()) {
      // The cap counts only kept markers, so skipped entries do not use it up.
      if (markers.size() == MAX_MARKERS) {
        break;
      }
      // A non-object entry becomes null, which Lenient reads as having no time, so the entry is
      // skipped.
      JsonObject object = entry.isJsonObject() ? entry.getAsJsonObject() : null;
      Long t = Lenient.whole(object, "t");
      String label = Lenient.text(object, "label", "").strip();
      if (t == null || label.isEmpty()) {
        continue;
      }
      if (label.length() > MAX_LABEL) {
        // Counts the code points that start in the first 60 chars and keeps that many. A surrogate
        // pair starting at index 59 is therefore kept whole, which gives 61 chars.
        label = label.substring(0, label.offsetByCodePoints(0, label.codePointCount(0, MAX_LABEL)));
      }
      // The hold defaults to 0 when missing; otherwise it is rounded and clamped to 0..10000 ms.
      markers.add(new Marker(t, label, Lenient.clamped(object, "holdMillis", 0, 0, MAX_HOLD_MILLIS)));
    }
    return markers;
  }
}
