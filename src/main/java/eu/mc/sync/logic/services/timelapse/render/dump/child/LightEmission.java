/*
 * Builds the lightEmission section. A block gets an entry only if at least one of its states emits
 * light above zero, and that entry then lists the emission of every state, dark ones included.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.util.Map;
import java.util.TreeMap;

/**
 * Light sources by block: which blocks emit, and how much, per state.
 */
final class LightEmission {

    private LightEmission() {}

    static Map<String, Object> dump() {
        Object blocks = Mc.registry("BLOCK");
        Map<String, Object> out = new TreeMap<>();
        for (Object block : (Iterable<?>) blocks) {
            boolean any = false;
            for (Object state : States.all(block)) {
                if ((int) Mc.call(state, "getLightEmission") > 0) {
                    any = true;
                    break;
                }
            }
            if (any) {
                out.put(Mc.key(blocks, block), States.table(block, state -> Mc.call(state, "getLightEmission")));
            }
        }
        return out;
    }
}
