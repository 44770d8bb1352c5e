/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: something other plug-ins can attach values to.
 */
package org.bukkit.metadata;

import java.util.List;

/**
 * Holds metadata.
 */
public interface Metadatable {

    /** The values every plug-in set under the key; empty when none. */
    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);
}
