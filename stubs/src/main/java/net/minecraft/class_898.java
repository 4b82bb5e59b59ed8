// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): finds the renderer for an entity.
package net.minecraft;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;

import java.util.HashMap;
import java.util.Map;

public class class_898 {
    private final class_5617.class_5618 context = new class_5617.class_5618(new class_759());
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private class_1007 playerRenderer;

    /**
     * getRenderer: players share one (wide-arm) renderer; any other entity gets the renderer made, on first
     * use, by the provider registered for its type.
     */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_1657) {
            if (playerRenderer == null) {
                playerRenderer = new class_1007(context, false);
            }
            return (class_897<? super T>) (class_897<?>) playerRenderer;
        }
        return (class_897<? super T>) renderers.computeIfAbsent(entity.method_5864(), type -> {
            class_5617<?> provider = EntityRendererRegistry.rendererFor(type);
            // Here a type with no provider throws; Minecraft's renderer lookup returns null.
            if (provider == null) {
                throw new IllegalStateException("No entity renderer registered for " + type);
            }
            return provider.create(context);
        });
    }
}
