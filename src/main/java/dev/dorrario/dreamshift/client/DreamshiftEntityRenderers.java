/*
 * Registers the client renderers for the observer, ceiling-leg and still-life entity types through
 * Architectury's renderer registry.
 */
package dev.dorrario.dreamshift.client;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import dev.dorrario.dreamshift.client.render.DreamspaceCeilingLegRenderer;
import dev.dorrario.dreamshift.client.render.DreamspaceObserverRenderer;
import dev.dorrario.dreamshift.client.render.StillLifeRenderer;
import dev.dorrario.dreamshift.client.render.StillLifeSkinManager;
import dev.dorrario.dreamshift.registry.ModEntityTypes;

public final class DreamshiftEntityRenderers {
    private DreamshiftEntityRenderers() {
    }

    public static void init() {
        // The skin manager is set up before any registration, so it is initialized by the time the
        // still-life renderer is registered.
        StillLifeSkinManager.init();
        EntityRendererRegistry.register(ModEntityTypes.DREAMSPACE_OBSERVER, DreamspaceObserverRenderer::new);
        EntityRendererRegistry.register(ModEntityTypes.DREAMSPACE_CEILING_LEG, DreamspaceCeilingLegRenderer::new);
        EntityRendererRegistry.register(ModEntityTypes.STILL_LIFE, StillLifeRenderer::new);
    }
}
