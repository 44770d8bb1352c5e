/*
 * Server classes are often hidden behind public interfaces; a method found on such a class must
 * still be callable, through the public type that declares it.
 */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

class BukkitReflectionTest {

    @Test
    void methodOfAHiddenClassIsCalledThroughItsPublicInterface() throws Exception {
        // The immutable list's class is a JDK-internal one that may not be called reflectively.
        Object hidden = List.of("a", "b");
        Method size = BukkitReflection.publicMethod(hidden.getClass(), "size");
        assertEquals(java.util.Collection.class.getPackageName(), size.getDeclaringClass().getPackageName());
        assertEquals(2, size.invoke(hidden));
    }
}
