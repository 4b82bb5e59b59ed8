/*
 * Logs a single warning about Immersive Portals with shaderpacks on macOS. The flag is set only
 * when the warning is written. Calls made before the client is ready, while a transition mask is
 * active, or on another operating system leave the warning to be tried again on a later call.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;

import net.minecraft.class_156;

public final class DreamshiftMacShaderPortalNotice {
    private static boolean warned;

    private DreamshiftMacShaderPortalNotice() {
    }

    public static void maybeWarnOnce() {
        if (warned) {
            return;
        }

        if (!DreamshiftClientReady.canUseImmersivePortalsClientWorlds()) {
            return;
        }

        if (class_156.method_668() != class_156.class_158.field_1137) {
            return;
        }

        warned = true;
        Dreamshift.LOGGER.warn("Dreamshift: on macOS, especially Apple Silicon, Immersive Portals may render "
                + "incorrectly with Iris shaderpacks because of macOS OpenGL/shader limits and Immersive Portals "
                + "shader clipping. If portals are invisible, distorted, fail to render, or the game crashes, "
                + "disable shaders or test with Sodium only.");
    }
}
