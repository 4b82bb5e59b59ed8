/*
 * Calls DreamspaceReturnFailsafeManager.handleSleepAttempt at the start of startSleepInBed for
 * every class_3222. When it returns true, sleeping is cancelled with a left Either holding
 * class_1658.field_7531; when false, the original method continues. The bed-block hook in this
 * package calls the same method.
 */
package dev.dorrario.dreamshift.mixin;

import com.mojang.datafixers.util.Either;

import dev.dorrario.dreamshift.world.DreamspaceReturnFailsafeManager;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_3902;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerDreamspaceFailsafeMixin {

    @Inject(
        method = "startSleepInBed",
        at = @At("HEAD"),
        cancellable = true
    )
    private void dreamshift$returnFromDreamspaceOnSleep(class_2338 pos, CallbackInfoReturnable<Either<class_1657.class_1658, class_3902>> cir) {
        class_3222 player = (class_3222) (Object) this;
        if (DreamspaceReturnFailsafeManager.handleSleepAttempt(player)) {
            cir.setReturnValue(Either.left(class_1657.class_1658.field_7531));
        }
    }
}
