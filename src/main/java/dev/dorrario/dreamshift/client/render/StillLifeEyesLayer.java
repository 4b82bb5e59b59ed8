/*
 * Draws an extra pass of the Still Life model with the entity's emissive eye texture, but only
 * while the entity is in the GLOWING eye-reveal state and supplies a texture. It draws through the
 * parent renderer's current model, so it gets whatever pose and part visibility that model was
 * given for this frame.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_922;

final class StillLifeEyesLayer extends class_3887<StillLifeEntity, StillLifeModel> {
    StillLifeEyesLayer(class_3883<StillLifeEntity, StillLifeModel> parent) {
        super(parent);
    }

    @Override
    public void method_4199(
        class_4587 poseStack,
        class_4597 buffer,
        int packedLight,
        StillLifeEntity entity,
        float limbSwing,
        float limbSwingAmount,
        float partialTicks,
        float ageInTicks,
        float netHeadYaw,
        float headPitch
    ) {
        if (entity.getEyeRevealState() != StillLifeEntity.EyeRevealState.GLOWING) {
            return;
        }
        // An absent texture becomes null so the check below can skip drawing instead of failing.
        class_2960 texture = entity.getEmissiveEyesTexture().orElse(null);
        if (texture == null) {
            return;
        }
        class_4588 eyes = buffer.getBuffer(class_1921.method_23026(texture));
        // Rendered at full brightness so the eyes glow regardless of ambient light.
        this.method_17165().method_2828(
            poseStack,
            eyes,
            15_728_880,
            class_922.method_23622(entity, 0.0f),
            1.0f,
            1.0f,
            1.0f,
            1.0f
        );
    }
}
