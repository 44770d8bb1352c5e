/*
 * Test support: a PlatformAdapter made as a dynamic proxy, so the tests need not implement the
 * whole interface. The methods a test names answer as it says; default methods run as written;
 * anything else answers its type's empty value (false, 0 or null).
 */
package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/** A platform with only the answers a test gives it. */
public final class LocalPlatform {

    private LocalPlatform() {
    }

    /** A platform that only knows a token and the backend's base address. */
    public static PlatformAdapter of(String token, String apiUrl) {
        return of(Map.of("getApiToken", args -> token, "apiUrl", args -> apiUrl));
    }

    /** A platform whose methods of the given names answer through their functions, by arguments. */
    public static PlatformAdapter of(Map<String, Function<Object[], Object>> answers) {
        InvocationHandler handler = (proxy, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args);
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            Class<?> type = method.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0
                    : type == long.class ? (Object) 0L : null;
        };
        return (PlatformAdapter) Proxy.newProxyInstance(LocalPlatform.class.getClassLoader(),
                new Class<?>[] {PlatformAdapter.class}, handler);
    }
}
