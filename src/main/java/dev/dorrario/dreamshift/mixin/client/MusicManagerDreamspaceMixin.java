/*
 * While DreamspaceMusicClient.shouldSuppressVanillaMusic returns true for the client from
 * class_310.method_1551, both tick and startPlaying of the music manager are cancelled at their
 * head. Before the tick is cancelled, the tick hook calls method_4859 if field_5574 is set.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.music.DreamspaceMusicClient;

import net.minecraft.class_1113;
import net.minecraft.class_1142;
import net.minecraft.class_310;
import net.minecraft.class_5195;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1142.class)
public abstract class MusicManagerDreamspaceMixin {
    @Shadow private class_1113 field_5574;
    @Shadow public abstract void method_4859();

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void dreamshift$cancelVanillaMusicTick(CallbackInfo ci) {
        // Returning here lets the vanilla tick run unchanged. The check repeats every tick, so
        // vanilla behaviour resumes as soon as suppression ends.
        if (!DreamspaceMusicClient.shouldSuppressVanillaMusic(class_310.method_1551())) {
            return;
        }

        // With field_5574 null, the tick is only cancelled and method_4859 is not called.
        if (this.field_5574 != null) {
            this.method_4859();
        }

        ci.cancel();
    }

    @Inject(method = "startPlaying", at = @At("HEAD"), cancellable = true)
    private void dreamshift$cancelVanillaMusicStart(class_5195 music, CallbackInfo ci) {
        if (DreamspaceMusicClient.shouldSuppressVanillaMusic(class_310.method_1551())) {
            ci.cancel();
        }
    }
}
