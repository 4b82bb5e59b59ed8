/*
 * Hooks the mod's world-space effects into Fabric's client world rendering: one listener hands the
 * frame's pose stack and camera to four renderers in a fixed order, and all but the slippage face
 * renderer also get the partial tick.
 */
package dev.dorrario.dreamshift.fabric.client;

import dev.dorrario.dreamshift.client.render.DystopicUpbringEffectRenderer;
import dev.dorrario.dreamshift.client.render.FracturedWorkstationRenderer;
import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;
import dev.dorrario.dreamshift.client.slippage.SlippageFaceRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/**
 * Draws the world-space effects after translucent terrain every frame; each renderer returns at once when it
 * has nothing to show.
 */
public final class SlippageWorldRenderHookFabric {
    private SlippageWorldRenderHookFabric() {
    }

    public static void register() {
        // Each call adds another listener, so calling register twice would draw every effect twice
        // per frame.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context -> {
            SlippageFaceRenderer.render(context.matrixStack(), context.camera());
            RealityFractureRenderer.render(context.matrixStack(), context.camera(), context.tickDelta());
            FracturedWorkstationRenderer.render(context.matrixStack(), context.camera(), context.tickDelta());
            DystopicUpbringEffectRenderer.render(context.matrixStack(), context.camera(), context.tickDelta());
        });
    }
}
