/*
 * Keeps per-resource heap bookkeeping. A render job or live look becomes a text key through job()
 * or look(), ranOut() raises that key's floor and counts the shortage, and floorMb(), ranOutOnce()
 * and firstRefusal() read the result back. Three separate maps hold floors, shortage counts and
 * refusals, each capped at MAX_KEYS.
 */
package eu.mc.sync.logic.services.timelapse.render.worker.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which resources ran out of heap, how much they need at least, and how often that already happened — the
 * bookkeeping behind growing the worker's heap, per resource key. Plain code, so the policy can be tested without a
 * worker process.
 */
final class HeapFloors {

    /** Every map keeps at most this many keys, dropping the least recently used. */
    static final int MAX_KEYS = 64;

    /** Key → the heap floor in MB recorded for this resource. */
    private final Map<String, Integer> floors = bounded();
    /** Key → how often this resource ran out of heap. */
    private final Map<String, Integer> times = bounded();
    /** Keys that were refused once already. */
    private final Map<String, Integer> refused = bounded();

    private static Map<String, Integer> bounded() {
        // The third argument true makes the map access-ordered, so get and put move a key to the
        // young end. After each insert removeEldestEntry drops the least recently touched key once
        // the size passes 64, so the 65th distinct key evicts one.
        return new LinkedHashMap<>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
                return size() > MAX_KEYS;
            }
        };
    }

    /** Whether this is the first refusal for the key — later ones yield {@code false}. */
    boolean firstRefusal(String key) {
        // put returns the previous value, which is null only when the key was absent. A key that
        // was evicted therefore counts as a first refusal again.
        return refused.put(key, 1) == null;
    }

    /** The key of a render job. */
    static String job(String jobId) {
        return "job " + jobId;
    }

    /** The key of a live look — its kind and area, with placeholders where the command carries none. */
    static String look(JsonObject look) {
        return text(look, "kind", "look") + " of area " + text(look, "area", "?");
    }

    /** The recorded floor for this key; 0 until one was recorded. */
    int floorMb(String key) {
        Integer floor = floors.get(key);
        return floor == null ? 0 : floor;
    }

    /**
     * Books one shortage and yields the new floor — at least half again as much as the worker had when it ran out,
     * rounded up by {@link WorkerMemory#roundUp}.
     */
    int ranOut(String key, int heapMb) {
        // Example: with no floor yet and heapMb 1001, the integer halving gives 1001 + 500 = 1501,
        // which is then rounded up. A higher recorded floor wins the max. The cast is on roundUp's
        // long result.
        int floor = (int) WorkerMemory.roundUp(Math.max(floorMb(key), heapMb + heapMb / 2));
        floors.put(key, floor);
        // merge starts the count at 1 and adds 1 on every later shortage; ranOutOnce() relies on
        // that exact count.
        times.merge(key, 1, Integer::sum);
        return floor;
    }

    /** Whether the resource ran out exactly once so far. */
    boolean ranOutOnce(String key) {
        Integer count = times.get(key);
        return count != null && count == 1;
    }

    private static String text(JsonObject json, String field, String otherwise) {
        // A null object, a missing field, or a non-primitive value such as a nested object or a
        // JSON null all fall back to the given text.
        JsonElement value = json == null ? null : json.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : otherwise;
    }
}
