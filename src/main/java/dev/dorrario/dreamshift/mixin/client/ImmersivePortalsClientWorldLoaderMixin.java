/*
 * Guards static entry points of the class qouteall.imm_ptl.core.ClientWorldLoader, which is found
 * by name at runtime, until DreamshiftClientReady.canUseImmersivePortalsClientWorlds reports true.
 * Before that point, tick and withSwitchedWorldFailSoft are cancelled outright, and the lookups
 * return empty answers: null for a world and an empty set for server dimensions. @Pseudo together
 * with require = 0 lets the mixin load without error when the target class or one of its methods
 * is absent, and a hook whose target is missing is simply skipped.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamshiftClientReady;

import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_5321;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.ClientWorldLoader", remap = false)
public abstract class ImmersivePortalsClientWorldLoaderMixin {
    /**
     * The readiness check runs on every call, so ticking resumes on the first call after it turns
     * true. Ticks skipped before then are not replayed.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipTickUntilClientReady(CallbackInfo ci) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            ci.cancel();
        }
    }

    /**
     * setReturnValue also cancels the original method, so callers get null instead of a loaded
     * world for any dimension.
     */
    @Inject(method = "getWorld", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipGetWorldUntilClientReady(class_5321<class_1937> dimension, CallbackInfoReturnable<class_638> cir) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "getOptionalWorld", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipGetOptionalWorldUntilClientReady(class_5321<class_1937> dimension, CallbackInfoReturnable<class_638> cir) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            cir.setReturnValue(null);
        }
    }

    /**
     * Set.of() is immutable, so a caller that tries to add to the returned set gets an
     * UnsupportedOperationException.
     */
    @Inject(method = "getServerDimensions", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipServerDimensionsUntilClientReady(CallbackInfoReturnable<Set<class_5321<class_1937>>> cir) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            cir.setReturnValue(Set.of());
        }
    }

    /**
     * When the call is cancelled, the runnable never runs, so its work is dropped rather than
     * deferred.
     */
    @Inject(method = "withSwitchedWorldFailSoft", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void dreamshift$skipWorldSwitchUntilClientReady(class_5321<class_1937> dimension, Runnable runnable, CallbackInfo ci) {
        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            ci.cancel();
        }
    }
}
