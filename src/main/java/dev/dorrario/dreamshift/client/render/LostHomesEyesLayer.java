/*
 * Adds an eyes layer to observer entities, drawn from this mod's eyes texture, but only for the
 * LOST_HOMES appearance.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.Dreamshift;
import dev.dorrario.dreamshift.entity.DreamspaceObserverEntity;

import net.minecraft.class_1921;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4606;
import net.minecraft.class_591;

final class LostHomesEyesLayer extends class_4606<DreamspaceObserverEntity, class_591<DreamspaceObserverEntity>> {
    private static final class_1921 EYES = class_1921.method_23026(Dreamshift.id("textures/entity/lost_homes_observer_eyes.png"));

    LostHomesEyesLayer(class_3883<DreamspaceObserverEntity, class_591<DreamspaceObserverEntity>> parent) {
        super(parent);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, DreamspaceObserverEntity entity,
                       float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        // Other appearances return before the superclass call, so no eyes are drawn for them.
        if (entity.getAppearance() != DreamspaceObserverEntity.Appearance.LOST_HOMES) {
            return;
        }
        super.method_4199(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
    }

    @Override
    public class_1921 method_23193() {
        return EYES;
    }
}
