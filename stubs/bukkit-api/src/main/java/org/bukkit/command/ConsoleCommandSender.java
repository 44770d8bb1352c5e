/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: the server console as a command sender. It is an interface, as in Bukkit, so the plug-in
 * can wrap it in a java.lang.reflect.Proxy that captures command output.
 */
package org.bukkit.command;

/**
 * The console.
 */
public interface ConsoleCommandSender extends CommandSender {
}
