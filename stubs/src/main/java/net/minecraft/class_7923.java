// Stand-in for Minecraft's BuiltInRegistries (intermediary class_7923): only what Dreamshift calls.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_7923 {
    private static final Map<class_5321<?>, class_2370<?>> BY_KEY = new ConcurrentHashMap<>();
    public static final class_2370<class_2248> field_41175 = create(class_7924.field_41254);
    public static final class_2370<class_1792> field_41178 = create(class_7924.field_41197);
    public static final class_2370<class_3414> field_41172 = create(class_7924.field_41225);
    /** host-side: BuiltInRegistries.ENTITY_TYPE, which Dreamshift reaches only through DeferredRegister. */
    public static final class_2370<class_1299<?>> ENTITY_TYPE = create(class_7924.field_41266);

    private static <T> class_2370<T> create(class_5321<class_2378<T>> key) {
        class_2370<T> registry = new class_2370<>(key);
        BY_KEY.put(key, registry);
        return registry;
    }

    /**
     * host-side: the registry a Registries key (class_7924) names. Keys without a built-in registry
     * (dimension types, level stems, biomes) get one on first use, which the host's RegistryAccess shares.
     */
    @SuppressWarnings("unchecked")
    public static <T> class_2370<T> registryFor(class_5321<?> registryKey) {
        return (class_2370<T>) BY_KEY.computeIfAbsent(registryKey, k -> new class_2370<>((class_5321<class_2378<Object>>) registryKey));
    }
}
