// Stand-in for Minecraft's ResourceKey (intermediary class_5321): only what Dreamshift calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_5321<T> {
    // Keys are interned, so the mod's == comparisons of dimension keys hold.
    private static final Map<List<class_2960>, class_5321<?>> INTERNED = new ConcurrentHashMap<>();
    final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    static <T> class_5321<T> intern(class_2960 registry, class_2960 location) {
        return (class_5321<T>) INTERNED.computeIfAbsent(List.of(registry, location), k -> new class_5321<>(registry, location));
    }

    /** create: the key of an entry in the registry named by registryKey. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryKey, class_2960 location) {
        return intern(registryKey.location, location);
    }

    public class_2960 method_29177() { return location; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
