/*
 * Carries the skylight and block light that item quads are written with: FULL gives both at 15, at
 * reads both from a probe at a position, and glowing raises block light alone.
 */
package eu.mc.sync.logic.services.timelapse.render.item;

import eu.mc.sync.logic.services.timelapse.render.api.LightProbe;

/** A fixed light sample for item rendering (skylight + block light, both 0-15). */
public record ItemLight(float sky, float block) {

    public static final ItemLight FULL = new ItemLight(15, 15);

    /** Samples light at a world position. */
    public static ItemLight at(LightProbe probe, double x, double y, double z) {
        return new ItemLight(probe.sky(x, y, z), probe.block(x, y, z));
    }

    /** A copy brightened to at least {@code level} block light (glowing items). */
    public ItemLight glowing(int level) {
        // Never lowers block light: asking for 7 when block light is already 15 keeps 15.
        return new ItemLight(sky, Math.max(block, level));
    }
}
