/*
 * Stand-in for the Bukkit API, used only to compile and run the plug-in here: a namespaced id such as minecraft:overworld.
 */
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

/**
 * A namespace and a key.
 */
public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /** A key in the minecraft namespace. */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    /** {@code namespace:key}. */
    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
