/*
 * Reflection over the client's game code for the dump child. Classes are named relative to
 * net.minecraft; methods are found by name and argument count up the superclasses and interfaces,
 * fields by name up the superclasses, private ones included. A Class as target means a static
 * member of that class. No method of that name and shape is an IllegalStateException (Values
 * relies on that), an exception thrown by the called method is passed on unwrapped. Top-level only
 * and JDK only: Dumper copies exactly this class file into the child, no nested classes with it.
 */
package eu.mc.sync.logic.services.timelapse.render.dump.child;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Reflective access to {@code net.minecraft.*}, which the plugin is not compiled against. */
final class Mc {
    private static final String ROOT = "net.minecraft.";

    private Mc() {}

    /** The game class {@code net.minecraft.<rel>}; nested classes are written with {@code $}. */
    static Class<?> cls(String rel) {
        try {
            return Class.forName(ROOT + rel);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No class " + ROOT + rel, e);
        }
    }

    /**
     * Calls the method of that name whose parameters take the arguments: a static one when the target is a
     * Class, an instance one otherwise.
     */
    static Object call(Object target, String method, Object... args) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        Method found = find(type, method, args, statics);
        if (found == null) {
            throw new IllegalStateException("No method " + method + " with " + args.length
                    + " arguments in " + type.getName());
        }
        try {
            return found.invoke(statics ? null : target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Method " + method + " of " + type.getName() + " not callable", e);
        }
    }

    /** A field's value: a static field when the target is a Class. */
    static Object get(Object target, String field) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(field) && Modifier.isStatic(f.getModifiers()) == statics) {
                    f.trySetAccessible();
                    try {
                        return f.get(statics ? null : target);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Field " + field + " of " + c.getName() + " not readable", e);
                    }
                }
            }
        }
        throw new IllegalStateException("No field " + field + " in " + type.getName());
    }

    /** A float field's value. */
    static float getFloat(Object target, String field) {
        return ((Number) get(target, field)).floatValue();
    }

    /** The built-in registry of that name, e.g. {@code BLOCK}. */
    static Object registry(String name) {
        return get(cls("core.registries.BuiltInRegistries"), name);
    }

    /** The key of an entry in a registry, e.g. {@code minecraft:stone}. */
    static String key(Object registry, Object entry) {
        return String.valueOf(call(registry, "getKey", entry));
    }

    /**
     * The most specific method of the name taking the arguments, searched in the class, its superclasses and
     * all their interfaces; null when there is none.
     */
    private static Method find(Class<?> type, String name, Object[] args, boolean statics) {
        Method best = null;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            best = better(best, c, name, args, statics);
        }
        // Interfaces last: default methods and the methods a lambda's hidden class implements.
        for (Class<?> c = type; c != null && !statics; c = c.getSuperclass()) {
            best = inInterfaces(best, c.getInterfaces(), name, args);
        }
        if (best != null) {
            best.trySetAccessible();
        }
        return best;
    }

    private static Method inInterfaces(Method best, Class<?>[] interfaces, String name, Object[] args) {
        for (Class<?> i : interfaces) {
            best = better(best, i, name, args, false);
            best = inInterfaces(best, i.getInterfaces(), name, args);
        }
        return best;
    }

    /**
     * The best of {@code best} and the fitting methods declared by {@code c}. A method found earlier (in a
     * subclass) stays unless a later one has strictly narrower parameters.
     */
    private static Method better(Method best, Class<?> c, String name, Object[] args, boolean statics) {
        for (Method m : c.getDeclaredMethods()) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) != statics
                    || !fits(m.getParameterTypes(), args)) {
                continue;
            }
            if (best == null || narrower(m.getParameterTypes(), best.getParameterTypes())) {
                best = m;
            }
        }
        return best;
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = params[i];
            if (args[i] == null) {
                // null goes into any reference parameter, never into a primitive one
                if (p.isPrimitive()) {
                    return false;
                }
            } else if (!boxed(p).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** True when each of a's parameters is assignable to b's and they differ. */
    private static boolean narrower(Class<?>[] a, Class<?>[] b) {
        boolean differs = false;
        for (int i = 0; i < a.length; i++) {
            if (!boxed(b[i]).isAssignableFrom(boxed(a[i]))) {
                return false;
            }
            differs |= a[i] != b[i];
        }
        return differs;
    }

    /** The wrapper class of a primitive type, which is what reflection hands the argument in. */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        // if-chain instead of a switch over a type: no helper classes may come with this file
        if (type == int.class) {
            return Integer.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }
}
