/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a value another plug-in attached to an entity.
 */
package org.bukkit.metadata;

/**
 * A metadata value.
 */
public interface MetadataValue {

    boolean asBoolean();
}
