// Stand-in for blaze3d's GlStateManager: only the blend factors Dreamshift names; there is no GPU.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /** GlStateManager.SourceFactor */
    public enum class_4535 {
        ONE, ONE_MINUS_DST_COLOR, SRC_ALPHA
    }

    /** GlStateManager.DestFactor */
    public enum class_4534 {
        ONE, ONE_MINUS_SRC_ALPHA, ZERO
    }
}
