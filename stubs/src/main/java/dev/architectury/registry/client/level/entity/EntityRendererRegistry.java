// Stand-in for Architectury API's EntityRendererRegistry: keeps each entity type's renderer factory.
package dev.architectury.registry.client.level.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_5617;

public final class EntityRendererRegistry {
    private static final Map<Supplier<? extends class_1299<?>>, class_5617<?>> RENDERERS = new LinkedHashMap<>();

    private EntityRendererRegistry() {
    }

    public static <T extends class_1297> void register(Supplier<? extends class_1299<? extends T>> type, class_5617<T> provider) {
        RENDERERS.put(type, provider);
    }

    // Host-side: the renderer factory registered for an entity type, or null.
    public static class_5617<?> rendererFor(class_1299<?> type) {
        for (Map.Entry<Supplier<? extends class_1299<?>>, class_5617<?>> entry : RENDERERS.entrySet()) {
            if (entry.getKey().get() == type) return entry.getValue();
        }
        return null;
    }
}
