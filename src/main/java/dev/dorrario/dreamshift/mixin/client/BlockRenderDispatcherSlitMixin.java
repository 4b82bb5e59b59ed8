package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.slippage.ClientSlippageCutout;
import dev.dorrario.dreamshift.client.slippage.SlitBakedModel;

import net.minecraft.class_1087;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_776.class)
public abstract class BlockRenderDispatcherSlitMixin {
    /**
     * Terrain meshing picks each block's model here for its position: a block holding an open
     * slippage slit is meshed with the slit cut out. The sections ClientSlippageCutout marks dirty
     * when a slit opens or closes are meshed again through this same call.
     */
    @Redirect(method = "renderBatched", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_776;getBlockModel(Lnet/minecraft/class_2680;)Lnet/minecraft/class_1087;"))
    private class_1087 dreamshift$cutSlippageSlit(class_776 dispatcher, class_2680 modelState, class_2680 state, class_2338 pos) {
        // The vanilla lookup still runs on modelState; maybeWrap then gets the slit direction
        // ClientSlippageCutout reports for pos.
        return SlitBakedModel.maybeWrap(dispatcher.method_3349(modelState), ClientSlippageCutout.directionAt(pos));
    }
}
