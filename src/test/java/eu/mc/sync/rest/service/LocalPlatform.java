/*
 * Test support: a PlatformAdapter that only knows a token and the backend's base address, made as a
 * dynamic proxy so the tests need not implement the whole interface. Default methods run as
 * written; logging does nothing; anything else answers its type's empty value.
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

/** A platform pointed at a backend on 127.0.0.1. */
public final class LocalPlatform {

    private LocalPlatform() {
    }

    public static PlatformAdapter of(String token, String apiUrl) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getApiToken":
                    return token;
                case "apiUrl":
                    return apiUrl;
                case "getDevMode":
                    return false;
                default:
                    if (method.isDefault()) {
                        return InvocationHandler.invokeDefault(proxy, method, args);
                    }
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                            : type == long.class ? (Object) 0L : null;
            }
        };
        return (PlatformAdapter) Proxy.newProxyInstance(LocalPlatform.class.getClassLoader(),
                new Class<?>[] {PlatformAdapter.class}, handler);
    }
}
