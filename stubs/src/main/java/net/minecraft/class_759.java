// Stand-in for Minecraft's ItemInHandRenderer (intermediary class_759): only what Dreamshift names or its mixin targets; it draws nothing.
package net.minecraft;

public class class_759 {
    /** renderHandsWithItems (the ladder grip mixin's target, under that name): the first-person hands; draws nothing. */
    public void renderHandsWithItems(float partialTick, class_4587 poseStack, class_4597.class_4598 buffer, class_746 player, int packedLight) {
    }
}
