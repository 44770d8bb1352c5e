/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a section of a configuration, read and written by dotted paths such as commands.mode.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Values by path.
 */
public interface ConfigurationSection {

    /** The value at the path: a section, a list, a string, a number, a boolean; null when unset. */
    Object get(String path);

    /** The value at the path, or {@code def} when unset. */
    Object get(String path, Object def);

    /** The value as text (any scalar is turned into text), or null when unset. */
    String getString(String path);

    String getString(String path, String def);

    /** The value when it is a boolean, otherwise {@code def}. */
    boolean getBoolean(String path, boolean def);

    /** The value when it is a number, otherwise {@code def}. */
    int getInt(String path, int def);

    long getLong(String path, long def);

    /** The value when it is a list, each scalar element as text; otherwise an empty list. */
    List<String> getStringList(String path);

    /** Sets the value at the path; null removes it. A map becomes a section. */
    void set(String path, Object value);

    boolean contains(String path);

    /** The keys of this section; with {@code deep}, the paths of every nested value as well. */
    Set<String> getKeys(boolean deep);

    /** The section at the path, or null when there is none. */
    ConfigurationSection getConfigurationSection(String path);
}
