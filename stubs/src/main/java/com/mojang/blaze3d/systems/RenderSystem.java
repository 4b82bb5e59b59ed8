// Stand-in for blaze3d's RenderSystem: only what Dreamshift calls; there is no GPU, so the calls only record the state they set.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import net.minecraft.class_5944;

public final class RenderSystem {
    private static boolean blend;
    private static boolean cull = true;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static GlStateManager.class_4535 blendSource = GlStateManager.class_4535.ONE;
    private static GlStateManager.class_4534 blendDest = GlStateManager.class_4534.ZERO;
    private static Supplier<class_5944> shader;
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};

    private RenderSystem() {
    }

    /**
     * No render-thread check, which the game's RenderSystem makes.
     */
    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    public static void enableCull() { cull = true; }

    public static void disableCull() { cull = false; }

    public static void enableDepthTest() { depthTest = true; }

    public static void disableDepthTest() { depthTest = false; }

    public static void depthMask(boolean write) { depthMask = write; }

    public static void blendFunc(GlStateManager.class_4535 source, GlStateManager.class_4534 dest) {
        blendSource = source;
        blendDest = dest;
    }

    /**
     * The game's version also sets separate alpha factors, one and zero; this records only the
     * colour pair.
     */
    public static void defaultBlendFunc() {
        blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
    }

    public static void setShader(Supplier<class_5944> supplier) { shader = supplier; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

}
