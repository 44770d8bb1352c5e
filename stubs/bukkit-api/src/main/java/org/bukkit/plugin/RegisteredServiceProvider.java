/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: one provider registered for a service type.
 */
package org.bukkit.plugin;

/**
 * A registered service provider.
 */
public class RegisteredServiceProvider<T> {

    private final Class<T> service;
    private final T provider;

    public RegisteredServiceProvider(Class<T> service, T provider) {
        this.service = service;
        this.provider = provider;
    }

    public Class<T> getService() {
        return service;
    }

    public T getProvider() {
        return provider;
    }
}
