// Stand-in for Minecraft's OverlayTexture (intermediary class_4608): only what Dreamshift calls.
package net.minecraft;

public class class_4608 {
    /** NO_OVERLAY: overlay coordinates u 0, v 10, the row that tints nothing. */
    public static final int field_21444 = 10 << 16;
}
