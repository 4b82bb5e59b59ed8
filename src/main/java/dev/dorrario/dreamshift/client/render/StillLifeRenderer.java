/*
 * Renders the Still Life with one of two baked player-shaped models, picked for each entity from
 * its skin model just before drawing, and adds an eyes layer on top. The texture comes from
 * StillLifeSkinManager, the pose is shifted by the entity's extra stature height, and the name
 * label needs both entity checks to hold.
 */
package dev.dorrario.dreamshift.client.render;

import dev.dorrario.dreamshift.entity.StillLifeEntity;

import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_922;

public final class StillLifeRenderer extends class_922<StillLifeEntity, StillLifeModel> {
    private final StillLifeModel classicModel;
    private final StillLifeModel slimModel;

    public StillLifeRenderer(class_5617.class_5618 context) {
        super(context, new StillLifeModel(context.method_32167(StillLifeModel.CLASSIC_LAYER), false), 0.35f);
        // Both models are kept so each draw can swap the inherited model field; the eyes layer
        // draws through that field, so it follows the swap.
        this.classicModel = this.field_4737;
        this.slimModel = new StillLifeModel(context.method_32167(StillLifeModel.SLIM_LAYER), true);
        this.method_4046(new StillLifeEyesLayer(this));
    }

    @Override
    public void method_4054(
        StillLifeEntity entity,
        float entityYaw,
        float partialTicks,
        class_4587 poseStack,
        class_4597 buffer,
        int packedLight
    ) {
        // Pick the arm width matching the entity's skin before rendering.
        this.field_4737 = entity.getSkinModel() == StillLifeEntity.SkinModel.SLIM ? slimModel : classicModel;
        super.method_4054(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    public class_2960 method_3931(StillLifeEntity entity) {
        return StillLifeSkinManager.textureFor(entity);
    }

    @Override
    protected void method_4042(StillLifeEntity entity, class_4587 poseStack, float partialTick) {
        // Moves the pose by the negated extra stature height before the model is drawn.
        poseStack.method_46416(0.0f, -entity.getStatureExtraHeight(), 0.0f);
    }

    @Override
    protected boolean method_4055(StillLifeEntity entity) {
        return entity.method_16914() && entity.method_5807();
    }
}
