/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a configuration text that cannot be read.
 */
package org.bukkit.configuration;

/**
 * Thrown for unreadable configuration text.
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
