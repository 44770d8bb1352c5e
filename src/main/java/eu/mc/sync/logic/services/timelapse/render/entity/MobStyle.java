/*
 * Builds a Look for a mob from the shared Kit.
 */
package eu.mc.sync.logic.services.timelapse.render.entity;

/** One mob type's look: given a mob, dress and rig its parts. */
@FunctionalInterface
interface MobStyle {
    Look look(Mob mob, Kit kit);
}
