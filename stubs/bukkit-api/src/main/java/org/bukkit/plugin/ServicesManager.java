/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: services plug-ins offer each other, such as Vault's permission provider.
 */
package org.bukkit.plugin;

/**
 * Registered services.
 */
public interface ServicesManager {

    /** The provider registered for the service type, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
