/*
 * Wraps a roots map so that code reading it through get leaves a trace of the keys it used; drain
 * hands out that trace and starts a new one.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy of a roots map that remembers every distinct key looked up with {@link #get}, in the order first
 * asked.
 */
@SuppressWarnings("serial")
final class RecordingRoots extends HashMap<Object, Object> {

    private final transient List<String> asked = new ArrayList<>();

    RecordingRoots(Map<?, ?> roots) {
        super(roots);
    }

    @Override
    public Object get(Object key) {
        // Keys are remembered by their text, so a null key is never recorded and a repeated lookup
        // is listed only once.
        if (key != null && !this.asked.contains(key.toString())) {
            this.asked.add(key.toString());
        }
        return super.get(key);
    }

    /** The keys asked for since the last drain; clears the memory. */
    List<String> drain() {
        List<String> out = new ArrayList<>(this.asked);
        this.asked.clear();
        return out;
    }
}
