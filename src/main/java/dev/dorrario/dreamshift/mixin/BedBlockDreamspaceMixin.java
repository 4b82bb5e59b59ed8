/*
 * Intercepts use on class_2244 at HEAD, and in any dreamspace dimension always replaces the
 * original handler, so it never runs there; outside those dimensions nothing changes.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.world.DreamspaceDimensions;
import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2244.class)
public abstract class BedBlockDreamspaceMixin {

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void dreamshift$disableDreamspaceBedExplosion(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        if (DreamspaceDimensions.isDreamspaceDimension(level.method_27983())) {
            // The failsafe sleep attempt is made only when method_8608 is false and the player is
            // a class_3222; otherwise only the cancelled result below applies.
            if (!level.method_8608() && player instanceof class_3222 serverPlayer) {
                DreamspaceReturnFailsafeManager.handleSleepAttempt(serverPlayer);
            }
            // The result comes from method_29236 given the method_8608 flag, so each side receives
            // its own value while the original use is skipped.
            cir.setReturnValue(class_1269.method_29236(level.method_8608()));
        }
    }
}
