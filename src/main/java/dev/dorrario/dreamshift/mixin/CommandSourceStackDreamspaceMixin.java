/*
 * Drops messages from a class_2168 whose field_9819 is a class_1918 while the key of its
 * field_9828 level is a dreamspace dimension. System, success and failure messages each cancel at
 * HEAD through one shared check, so the original send never runs. Sources of any other kind, or in
 * any other dimension, pass through unchanged.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;

import java.util.function.Supplier;

import net.minecraft.class_1918;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2168.class)
public abstract class CommandSourceStackDreamspaceMixin {

    /**
     * Source origin; the filter only tests whether it is a class_1918 instance.
     */
    @Shadow
    @Final
    private class_2165 field_9819;

    /**
     * Level whose key, via method_27983, decides whether the source counts as being in a
     * dreamspace dimension.
     */
    @Shadow
    @Final
    private class_3218 field_9828;

    @Inject(method = "sendSystemMessage", at = @At("HEAD"), cancellable = true)
    private void dreamshift$filterCommandBlockSystemMessage(class_2561 message, CallbackInfo ci) {
        dreamshift$filterDreamspaceCommandBlockOutput(ci);
    }

    @Inject(method = "sendSuccess", at = @At("HEAD"), cancellable = true)
    private void dreamshift$filterCommandBlockSuccess(Supplier<class_2561> message, boolean allowLogging, CallbackInfo ci) {
        dreamshift$filterDreamspaceCommandBlockOutput(ci);
    }

    @Inject(method = "sendFailure", at = @At("HEAD"), cancellable = true)
    private void dreamshift$filterCommandBlockFailure(class_2561 message, CallbackInfo ci) {
        dreamshift$filterDreamspaceCommandBlockOutput(ci);
    }

    /**
     * Both conditions must hold; cancelling returns from the void method before any delivery.
     */
    private void dreamshift$filterDreamspaceCommandBlockOutput(CallbackInfo ci) {
        if (this.field_9819 instanceof class_1918
                && DreamspaceDimensions.isDreamspaceDimension(this.field_9828.method_27983())) {
            ci.cancel();
        }
    }
}
