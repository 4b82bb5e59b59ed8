/*
 * Lets a phasing player move into blocks without the server treating the move as a new collision.
 * At the start of isPlayerCollidingWithAnythingNew, the player in field_14140 is checked with
 * DreamshiftPhasingState. A true answer forces the result to false, so the original test never
 * runs.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import net.minecraft.class_238;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_4538;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerImplMixin {

    /**
     * Player this listener serves; the phasing check uses it and ignores the level, box and
     * coordinate arguments.
     */
    @Shadow
    @Final
    private class_3222 field_14140;

    @Inject(
            method = "isPlayerCollidingWithAnythingNew",
            at = @At("HEAD"),
            cancellable = true
    )
    private void dreamshift$allowPhasingIntoBlocks(
            class_4538 level,
            class_238 oldBox,
            double x,
            double y,
            double z,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // When the player is not phasing, the original method runs as usual.
        if (DreamshiftPhasingState.shouldBypassBlockCollisions(field_14140)) {
            cir.setReturnValue(false);
        }
    }
}
