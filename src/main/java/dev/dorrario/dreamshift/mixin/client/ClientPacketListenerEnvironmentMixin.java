/*
 * After the client finishes handling a time packet or a game-event packet, calls
 * DreamspaceEnvironmentClient.onVanillaEnvironmentPacket so it can reapply its own environment
 * state over what the packet just changed.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.dorrario.dreamshift.client.DreamspaceEnvironmentClient;

import net.minecraft.class_2668;
import net.minecraft.class_2761;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ClientPacketListenerEnvironmentMixin {
    /**
     * TAIL placement means the hook runs after the handler has applied the packet. A HEAD hook
     * would let the packet's own values be applied afterwards.
     */
    @Inject(method = "handleSetTime", at = @At("TAIL"))
    private void dreamshift$restoreDreamspaceTime(class_2761 packet, CallbackInfo ci) {
        DreamspaceEnvironmentClient.onVanillaEnvironmentPacket();
    }

    @Inject(method = "handleGameEvent", at = @At("TAIL"))
    private void dreamshift$restoreDreamspaceWeather(class_2668 packet, CallbackInfo ci) {
        DreamspaceEnvironmentClient.onVanillaEnvironmentPacket();
    }
}
