/*
 * Finds methods for reflective calls into server classes that the plug-in cannot link against.
 * Server implementations are often package-private classes behind public interfaces, and a Method
 * found on such a class cannot be invoked from outside its package. publicMethod therefore looks
 * for the same method on a public superclass or interface, where it can be called, and only as a
 * last resort makes the found method accessible.
 */
package eu.mc.sync.bukkit;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers for the Bukkit side.
 */
public final class BukkitReflection {

    private BukkitReflection() {}

    /**
     * A public method of {@code type} that can be invoked from here, even when {@code type} itself
     * is not public.
     *
     * @throws NoSuchMethodException when the type has no such public method
     * @throws IllegalAccessException when the method exists but cannot be made callable
     */
    public static Method publicMethod(Class<?> type, String name, Class<?>... parameters)
            throws ReflectiveOperationException {
        Method found = type.getMethod(name, parameters);
        if (Modifier.isPublic(found.getDeclaringClass().getModifiers())) return found;
        // The declaring class is hidden: the same signature on a public supertype dispatches to
        // the same implementation and can be invoked.
        Method visible = onPublicSupertype(type, name, parameters);
        if (visible != null) return visible;
        if (found.trySetAccessible()) return found;
        throw new IllegalAccessException(type.getName() + "." + name + " cannot be called from here");
    }

    private static Method onPublicSupertype(Class<?> type, String name, Class<?>[] parameters) {
        // Classes first, then each one's interfaces, nearest first.
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            Method method = declaredPublic(at, name, parameters);
            if (method != null) return method;
            for (Class<?> contract : at.getInterfaces()) {
                method = onPublicSupertype(contract, name, parameters);
                if (method != null) return method;
            }
        }
        return null;
    }

    private static Method declaredPublic(Class<?> type, String name, Class<?>[] parameters) {
        if (!Modifier.isPublic(type.getModifiers())) return null;
        try {
            Method method = type.getDeclaredMethod(name, parameters);
            return Modifier.isPublic(method.getModifiers()) ? method : null;
        } catch (NoSuchMethodException | SecurityException absent) {
            return null;
        }
    }
}
