/*
 * Watches every screen change on the client. At the start of setScreen it compares the current
 * screen with the incoming one. When a book-like screen opens or closes, it sends an empty packet
 * to the server on the matching channel, but only if the server can receive that channel. A second
 * hook rewrites the incoming argument: DreamshiftTransitionMaskState may replace a transfer
 * screen, and the result may then be wrapped by DreamshiftMacShaderPortalWarning.
 */
package dev.dorrario.dreamshift.mixin.client;

import dev.architectury.networking.NetworkManager;
import dev.dorrario.dreamshift.client.DreamshiftMacShaderPortalWarning;
import dev.dorrario.dreamshift.client.DreamshiftTransitionMaskState;
import dev.dorrario.dreamshift.network.DreamshiftNetwork;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftSetScreenMixin {
    /**
     * Read as the screen being replaced, because the HEAD hook runs before setScreen assigns the
     * new one.
     */
    @Shadow
    public class_437 field_1755;

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void dreamshift$notifyUnauthorizedChurchLecternOpenOrClose(class_437 incoming, CallbackInfo ci) {
        // The open case needs a non-book screen before and a book-like screen after. Switching
        // straight from one book-like screen to another sends neither packet. A null incoming
        // screen counts as not book-like, so closing a book to no screen takes the close branch.
        if (!dreamshift$isBookLikeScreen(field_1755) && dreamshift$isBookLikeScreen(incoming)) {
            if (NetworkManager.canServerReceive(DreamshiftNetwork.UNAUTHORIZED_CHURCH_LECTERN_OPENED)) {
                NetworkManager.sendToServer(DreamshiftNetwork.UNAUTHORIZED_CHURCH_LECTERN_OPENED, new class_2540(Unpooled.buffer()));
            }
            return;
        }

        if (dreamshift$isBookLikeScreen(field_1755) && !dreamshift$isBookLikeScreen(incoming)) {
            // If the server cannot receive the close channel, nothing is sent and the close goes
            // unreported.
            if (!NetworkManager.canServerReceive(DreamshiftNetwork.UNAUTHORIZED_CHURCH_BOOK_CLOSED)) {
                return;
            }

            NetworkManager.sendToServer(DreamshiftNetwork.UNAUTHORIZED_CHURCH_BOOK_CLOSED, new class_2540(Unpooled.buffer()));
        }
    }

    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private class_437 dreamshift$replaceTransferScreenParameter(class_437 incoming) {
        class_437 replaced = DreamshiftTransitionMaskState.replaceVanillaTransferScreen(incoming);
        // The title screen may additionally be wrapped with the macOS shader portal warning.
        return DreamshiftMacShaderPortalWarning.maybeWrapTitleScreen(replaced);
    }

    /**
     * Matches on a substring of the runtime class name, so any class whose fully qualified name
     * contains one of these words counts as book-like, including subclasses named that way.
     */
    private static boolean dreamshift$isBookLikeScreen(class_437 screen) {
        if (screen == null) {
            return false;
        }

        String className = screen.getClass().getName();
        return className.contains("BookViewScreen")
            || className.contains("LecternScreen")
            || className.contains("BookEditScreen");
    }
}
