/*
 * Fabric client entry point that wires up the mod's client side in onInitializeClient. It
 * registers a config listener and the class_1921.method_23581() render type for two blocks. It
 * also registers two StillLifeModel layer definitions that differ only by the flag given to
 * createBodyLayer, plus the entity renderers, two packet handler sets and a world render hook.
 * Finally it adds a HUD callback that runs four per-frame calls in a fixed order.
 */
package dev.dorrario.dreamshift.fabric.client;

import dev.architectury.registry.client.rendering.RenderTypeRegistry;
import dev.dorrario.dreamshift.client.DreamshiftEntityRenderers;
import dev.dorrario.dreamshift.client.DreamshiftGlitchEffect;
import dev.dorrario.dreamshift.client.DreamshiftPhasingClient;
import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskOverlay;
import dev.dorrario.dreamshift.client.DreamshiftTransitionSnapshot;
import dev.dorrario.dreamshift.client.DreamshiftWindowBranding;
import dev.dorrario.dreamshift.client.InstantLnJumpscareClient;
import dev.dorrario.dreamshift.client.ScriptedBookClient;
import dev.dorrario.dreamshift.client.render.StillLifeModel;
import dev.dorrario.dreamshift.registry.ModBlocks;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_310;

public final class DreamshiftFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        DreamshiftWindowBranding.registerConfigListener();
        RenderTypeRegistry.register(class_1921.method_23581(), (class_2248) ModBlocks.CUTOUT.get());
        RenderTypeRegistry.register(class_1921.method_23581(), (class_2248) ModBlocks.PALE_OAK_DOOR.get());
        // Each layer is registered as a supplier, so its definition is built when the registry
        // asks for it. CLASSIC_LAYER passes false and SLIM_LAYER passes true.
        EntityModelLayerRegistry.registerModelLayer(StillLifeModel.CLASSIC_LAYER, () -> StillLifeModel.createBodyLayer(false));
        EntityModelLayerRegistry.registerModelLayer(StillLifeModel.SLIM_LAYER, () -> StillLifeModel.createBodyLayer(true));
        DreamshiftEntityRenderers.init();
        DreamshiftPhasingClient.registerPacketHandlers();
        ScriptedBookClient.registerPacketHandlers();
        SlippageWorldRenderHookFabric.register();
        // Over each frame's HUD: the snapshot is taken before the mask covers the frame, the mask drawn last.
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            DreamshiftTransitionSnapshot.captureIfPending(class_310.method_1551());
            // The glitch effect and the jumpscare sit between the capture and the mask, so the
            // capture happens before they draw and the mask is drawn over them. Only the glitch
            // call receives tickDelta.
            DreamshiftGlitchEffect.render(class_310.method_1551(), tickDelta);
            InstantLnJumpscareClient.render(graphics);
            DreamshiftTransitionMaskOverlay.render(graphics);
        });
    }
}
