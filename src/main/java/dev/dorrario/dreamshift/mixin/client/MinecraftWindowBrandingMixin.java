/*
 * Applies DreamshiftWindowBranding to the client instance when its constructor finishes and again
 * after every updateTitle call, so the branding is reapplied each time the title is updated.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftWindowBranding;

import net.minecraft.class_310;
import net.minecraft.class_542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftWindowBrandingMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void dreamshift$applyWindowBranding(class_542 gameConfig, CallbackInfo ci) {
        // The double cast through Object is how a mixin refers to the instance of its target
        // class.
        DreamshiftWindowBranding.apply((class_310) (Object) this);
    }

    @Inject(method = "updateTitle", at = @At("TAIL"))
    private void dreamshift$keepWindowTitle(CallbackInfo ci) {
        DreamshiftWindowBranding.apply((class_310) (Object) this);
    }
}
