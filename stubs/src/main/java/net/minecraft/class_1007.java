// Stand-in for Minecraft's PlayerRenderer (intermediary class_1007): only what Dreamshift calls; the arms are posed but not drawn.
package net.minecraft;

public class class_1007 extends class_922<class_1657, class_591<class_1657>> {
    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591<>(context.method_32167(slim ? class_5602.field_27581 : class_5602.field_27577), slim), 0.5F);
    }

    @Override
    public class_2960 method_3931(class_1657 player) {
        // Only the UUID's default skin; Minecraft returns the player's own skin.
        return class_1068.method_4648(player.method_5667());
    }

    /** renderRightHand */
    public void method_4220(class_4587 pose, class_4597 buffers, int light, class_1657 player) {
        renderHand(player, field_4737.field_3401);
    }

    /** renderLeftHand */
    public void method_4221(class_4587 pose, class_4597 buffers, int light, class_1657 player) {
        renderHand(player, field_4737.field_27433);
    }

    /** The arm rests straight down for the first-person view; drawing it is left out. */
    private void renderHand(class_1657 player, class_630 arm) {
        field_4737.method_17087(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        arm.field_3654 = 0.0F;
    }
}
