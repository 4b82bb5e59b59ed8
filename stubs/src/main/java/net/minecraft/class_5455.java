// Stand-in for Minecraft's RegistryAccess (intermediary class_5455): the server's registries by registry key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries = new LinkedHashMap<>();

    // host-side: adds a registry under its key.
    public <T> class_2370<T> add(class_2370<T> registry) {
        registries.put(registry.key(), registry);
        return registry;
    }

    /** registryOrThrow */
    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        class_2378<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (class_2378<E>) registry;
    }
}
