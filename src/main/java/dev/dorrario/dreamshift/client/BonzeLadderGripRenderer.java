/*
 * Draws the local player's arms in first-person view while BonzeLadderSnatchClient reports an
 * active grip. render checks that state and the camera mode, then resolves the player's renderer.
 * It calls renderArm for the right side and then the left, and each call wraps a shared base
 * transform plus a side-mirrored tilt in its own pose push and pop.
 */
package dev.dorrario.dreamshift.client;

import net.minecraft.class_1007;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_7833;
import net.minecraft.class_897;

public final class BonzeLadderGripRenderer {
    private BonzeLadderGripRenderer() {
    }

    /** Renders both gripping arms in first person while the snatch grip is active; returns whether they were drawn. */
    public static boolean render(class_4587 poseStack, class_4597 buffer, class_746 player, int packedLight) {
        class_310 minecraft = class_310.method_1551();
        if (!BonzeLadderSnatchClient.isGripActive() || !minecraft.field_1690.method_31044().method_31034()) {
            return false;
        }

        class_897<? super class_746> entityRenderer = minecraft.method_1561().method_3953(player);
        // Only the player renderer type can draw arms; with any other renderer the call returns
        // false and draws nothing.
        if (!(entityRenderer instanceof class_1007 playerRenderer)) {
            return false;
        }

        renderArm(poseStack, buffer, playerRenderer, player, packedLight, false);
        renderArm(poseStack, buffer, playerRenderer, player, packedLight, true);
        return true;
    }

    private static void renderArm(class_4587 poseStack, class_4597 buffer, class_1007 renderer,
            class_746 player, int packedLight, boolean left) {
        // side is -1 for the left arm, which mirrors the roll and the x offset; for example, the
        // left arm rolls by +41 degrees and shifts 0.3 to the left.
        float side = left ? -1.0F : 1.0F;

        poseStack.method_22903();
        poseStack.method_46416(0.0F, 0.15F, -0.58F);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(90.0F));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(92.0F));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(45.0F));

        // Tilt and offset each arm outward, mirrored by side.
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(side * -41.0F));
        poseStack.method_46416(side * 0.3F, -1.0F, 0.45F);
        if (left) {
            renderer.method_4221(poseStack, buffer, packedLight, player);
        } else {
            renderer.method_4220(poseStack, buffer, packedLight, player);
        }
        poseStack.method_22909();
    }
}
