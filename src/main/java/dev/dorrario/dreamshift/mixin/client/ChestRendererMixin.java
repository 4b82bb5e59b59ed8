/*
 * Hooks the start of the target renderer's render call and cancels the whole call for a block
 * entity of type class_2595 whenever RealityFractureRenderer.shouldSuppressVanillaChest returns
 * true for it, so this renderer draws nothing for that block entity on that frame.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.render.RealityFractureRenderer;

import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_826;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_826.class)
public abstract class ChestRendererMixin {
    // Skip vanilla chest rendering whenever the reality fracture renderer
    // asks for this chest to be suppressed.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void dreamshift$suppressFracturingChest(
        class_2586 blockEntity,
        float partialTick,
        class_4587 poseStack,
        class_4597 buffers,
        int packedLight,
        int packedOverlay,
        CallbackInfo ci
    ) {
        // Any other block entity type falls through and renders as usual. The check is repeated on
        // every render call, so drawing resumes on the first frame where
        // shouldSuppressVanillaChest returns false.
        if (blockEntity instanceof class_2595 chest
            && RealityFractureRenderer.shouldSuppressVanillaChest(chest)) {
            ci.cancel();
        }
    }
}
