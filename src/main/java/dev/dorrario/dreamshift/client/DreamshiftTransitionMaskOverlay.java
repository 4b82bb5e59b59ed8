/*
 * Draws the transition mask over the GUI while it is active: the captured snapshot texture, or
 * opaque black when none is ready, covering the full screen and shifted up by the exit slide
 * offset; the glitch visual draws nothing here.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.class_332;

public final class DreamshiftTransitionMaskOverlay {
    private DreamshiftTransitionMaskOverlay() {
    }

    public static void render(class_332 guiGraphics) {
        if (!DreamshiftTransitionMaskState.isMaskActive()) {
            return;
        }

        if (DreamshiftTransitionMaskState.isGlitchActive()) {
            DreamshiftTransitionMaskState.onOverlayRendered();
            return;
        }

        int width = guiGraphics.method_51421();
        int height = guiGraphics.method_51443();
        int slideOffsetPx = DreamshiftTransitionMaskState.getSlideOffsetPx(height);
        int y0 = slideOffsetPx;
        int y1 = height + slideOffsetPx;
        // The slide has moved the whole mask above the screen: height 240 at full progress gives
        // offset -240 and y1 0, so nothing is drawn and no render is reported.
        if (y1 <= 0) {
            return;
        }

        if (DreamshiftTransitionSnapshot.isReady()) {
            guiGraphics.method_25290(
                    DreamshiftTransitionSnapshot.TEXTURE_LOCATION,
                    0,
                    y0,
                    0.0F,
                    0.0F,
                    width,
                    height,
                    width,
                    height);
        } else {
            guiGraphics.method_25294(0, y0, width, y1, 0xFF000000);
        }
        DreamshiftTransitionMaskState.onOverlayRendered();
    }
}
