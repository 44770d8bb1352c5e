/*
 * Loads a class of the plug-in that depends on something the server may lack (newer API, internals)
 * by name, so a missing dependency costs only that part instead of the whole plug-in. load tries to
 * construct it with one argument; every failure, a LinkageError included, ends in a warning and an
 * empty part. as answers the loaded object under one of its types, or null.
 */
package eu.mc.sync.platform;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Consumer;

/**
 * A part that may or may not have loaded.
 */
public final class OptionalPart {

    private static final OptionalPart NONE = new OptionalPart(null);

    /** The loaded object, or null. */
    private final Object instance;

    private OptionalPart(Object instance) {
        this.instance = instance;
    }

    /**
     * Loads {@code className} and builds it with its constructor taking {@code parameterType}.
     * A failure is passed to {@code warn} and gives an empty part.
     */
    public static OptionalPart load(String className, Class<?> parameterType, Object argument,
                                    Consumer<String> warn) {
        try {
            Class<?> type = Class.forName(className, true, OptionalPart.class.getClassLoader());
            return new OptionalPart(type.getConstructor(parameterType).newInstance(argument));
        } catch (InvocationTargetException e) {
            // The constructor itself threw: its cause says why.
            warn.accept(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn.accept(e.toString());
        }
        return NONE;
    }

    /**
     * The part as {@code type}, or null when it did not load or is no {@code type}.
     */
    public <T> T as(Class<T> type) {
        return type.isInstance(instance) ? type.cast(instance) : null;
    }
}
