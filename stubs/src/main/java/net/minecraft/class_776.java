// Stand-in for Minecraft's BlockRenderDispatcher (intermediary class_776): only what Dreamshift calls; draws nothing.
package net.minecraft;

public class class_776 {
    /** renderSingleBlock: draws nothing. */
    public void method_3353(class_2680 state, class_4587 pose, class_4597 buffers, int light, int overlay) {
    }
}
