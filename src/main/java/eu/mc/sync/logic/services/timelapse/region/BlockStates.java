/*
 * Functional hook that turns a block name plus parallel property-name and property-value arrays
 * into one string.
 */
package eu.mc.sync.logic.services.timelapse.region;

/** Spells out a block state from its name and its property names and values. */
@FunctionalInterface
public interface BlockStates {

	String spell(String name, String[] properties, String[] values);
}
