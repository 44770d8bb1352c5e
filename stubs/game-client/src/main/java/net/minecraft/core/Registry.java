/*
 * Stand-in for the game client's Registry, in the stand-in client jar (stubs/game-client): the
 * entries of one kind under their names, in the order they were registered. The plug-in's client
 * dump iterates a registry and asks it for an entry's name (getKey).
 */
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Named entries of one kind.
 */
public final class Registry<T> implements Iterable<T> {

    /** Entry to name; the entries have no equality of their own, so each counts once. */
    private final Map<T, Identifier> names = new LinkedHashMap<>();

    /** Registers an entry under a name in the minecraft namespace. */
    public synchronized T register(String path, T entry) {
        names.put(entry, Identifier.withDefaultNamespace(path));
        return entry;
    }

    /** The entry's name, or null for an entry not registered here. */
    public synchronized Identifier getKey(T entry) {
        return names.get(entry);
    }

    /** The entry of that name in the minecraft namespace, or null. */
    public synchronized T get(String path) {
        Identifier name = Identifier.withDefaultNamespace(path);
        for (Map.Entry<T, Identifier> entry : names.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(names.keySet()).iterator();
    }
}
