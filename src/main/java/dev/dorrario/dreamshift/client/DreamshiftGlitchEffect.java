/*
 * On each frame, render returns early unless DreamshiftTransitionMaskState reports an active
 * glitch. It then loads or resizes the chain, copies intensity, elapsed time and arrival progress
 * into the first pass, and runs it. release frees the chain, and reset also clears the failure
 * latch so that the next frame retries.
 */
package dev.dorrario.dreamshift.client;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.mixin.client.PostChainAccessor;

import java.io.IOException;
import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_283;
import net.minecraft.class_284;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Renders the Dreamspace transition glitch post-processing pass. The shader
 * chain is loaded lazily, resized along with the main render target and fed
 * three effect uniforms; a load or render failure disables it until reset.
 */
public final class DreamshiftGlitchEffect {
    private static final class_2960 EFFECT = Dreamshift.id("shaders/post/dreamspace_glitch.json");

    private static class_279 chain;
    private static int chainWidth;
    private static int chainHeight;
    /**
     * Set by any load or render exception; while it is true, render returns at once, so a broken
     * shader is tried and logged only once until reset.
     */
    private static boolean loadFailed;

    private DreamshiftGlitchEffect() {
    }

    public static void reset() {
        release();
        loadFailed = false;
    }

    public static void render(class_310 minecraft, float partialTick) {
        if (!DreamshiftTransitionMaskState.isGlitchActive() || loadFailed) {
            return;
        }

        class_276 mainTarget = minecraft.method_1522();
        // ensureLoaded runs before the intensity check, so the chain is built and sized even on
        // frames that then skip drawing at zero intensity.
        try {
            ensureLoaded(minecraft, mainTarget);
            float intensity = DreamshiftTransitionMaskState.getGlitchIntensity();
            if (intensity <= 0.0F) {
                return;
            }

            setUniform("Intensity", intensity);
            setUniform("ElapsedSeconds", DreamshiftTransitionMaskState.getGlitchElapsedSeconds());
            setUniform("ArrivalProgress", DreamshiftTransitionMaskState.getGlitchArrivalProgress());
            chain.method_1258(partialTick);
            // Rebinds the main target for writing after the pass, and also in the catch block, so
            // later drawing continues on the main target.
            mainTarget.method_1235(true);
        } catch (IOException | RuntimeException exception) {
            mainTarget.method_1235(true);
            release();
            loadFailed = true;
            Dreamshift.LOGGER.warn("Could not load or render the Dreamspace transition glitch shader.", exception);
        }
    }

    /** Closes the shader chain and forgets its size. */
    public static void release() {
        if (chain != null) {
            chain.close();
            chain = null;
        }
        // Zero sizes force the next ensureLoaded to resize a newly created chain.
        chainWidth = 0;
        chainHeight = 0;
    }

    private static void ensureLoaded(class_310 minecraft, class_276 mainTarget) throws IOException {
        if (chain == null) {
            chain = new class_279(
                    minecraft.method_1531(),
                    minecraft.method_1478(),
                    mainTarget,
                    EFFECT);
        }
        // Resizes only when the main target has changed; for example, going from 1920x1080 to
        // 2560x1440 stores the new size and resizes once.
        if (chainWidth != mainTarget.field_1482 || chainHeight != mainTarget.field_1481) {
            chainWidth = mainTarget.field_1482;
            chainHeight = mainTarget.field_1481;
            chain.method_1259(chainWidth, chainHeight);
        }
    }

    private static void setUniform(String name, float value) {
        // Uniforms go to the first pass only; an empty pass list, or a name that pass lacks, is
        // skipped without error.
        List<class_283> passes = ((PostChainAccessor) chain).dreamshift$getPasses();
        if (passes.isEmpty()) {
            return;
        }
        class_284 uniform = passes.get(0).method_1295().method_1271(name);
        if (uniform != null) {
            uniform.method_1251(value);
        }
    }
}
