package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.BonzeLadderGripRenderer;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class ItemInHandRendererLadderGripMixin {
    /**
     * While the ladder snatch grip draws both arms, the vanilla first-person hands are skipped so
     * they are not drawn over the gripping ones; otherwise vanilla draws them as usual.
     */
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void dreamshift$renderLadderGripArms(
        float partialTick,
        class_4587 poseStack,
        class_4597.class_4598 buffer,
        class_746 player,
        int packedLight,
        CallbackInfo ci
    ) {
        // render() draws the grip arms and reports whether it did; true cancels vanilla at its
        // head, before any hand or item is drawn.
        if (BonzeLadderGripRenderer.render(poseStack, buffer, player, packedLight)) {
            ci.cancel();
        }
    }
}
