// Stand-in for Architectury API's EntityAttributeRegistry: the default attributes of each living entity type.
package dev.architectury.registry.level.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_5132;

public final class EntityAttributeRegistry {
    private static final Map<Supplier<? extends class_1299<?>>, Supplier<class_5132.class_5133>> ATTRIBUTES = new LinkedHashMap<>();

    private EntityAttributeRegistry() {
    }

    public static void register(Supplier<? extends class_1299<? extends class_1309>> type, Supplier<class_5132.class_5133> attributes) {
        ATTRIBUTES.put(type, attributes);
    }

    // Host-side: a fresh attribute builder for an entity type, or null when none was registered.
    public static class_5132.class_5133 attributesFor(class_1299<?> type) {
        for (Map.Entry<Supplier<? extends class_1299<?>>, Supplier<class_5132.class_5133>> entry : ATTRIBUTES.entrySet()) {
            if (entry.getKey().get() == type) return entry.getValue().get();
        }
        return null;
    }
}
