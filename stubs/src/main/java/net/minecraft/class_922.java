// Stand-in for Minecraft's LivingEntityRenderer (intermediary class_922): poses the model and runs its layers; nothing is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_591<T>> extends class_897<T> implements class_3883<T, M> {
    protected M field_4737; // model
    private final List<class_3887<T, M>> layers = new ArrayList<>();

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
        this.field_4673 = shadowRadius;
    }

    /** getModel */
    @Override
    public M method_4038() {
        return field_4737;
    }

    /** addLayer */
    protected final boolean method_4046(class_3887<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public void method_3936(T entity, float entityYaw, float partialTick, class_4587 pose, class_4597 buffers, int light) {
        method_4054(entity, entityYaw, partialTick, pose, buffers, light);
    }

    /** render: turns and scales the pose, poses the model, then the model and each layer "draw" (nothing). */
    public void method_4054(T entity, float entityYaw, float partialTick, class_4587 pose, class_4597 buffers, int light) {
        pose.method_22903();
        float ageInTicks = entity.field_6012 + partialTick;
        method_4058(entity, pose, ageInTicks, entity.field_6283, partialTick);
        method_4042(entity, pose, partialTick);
        // Minecraft computes limb swing and head angles here; the stub passes 0 for all of them.
        field_4737.method_17087(entity, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
        int overlay = method_23622(entity, 0.0F);
        field_4737.method_2828(pose, buffers.getBuffer(class_1921.method_23578(method_3931(entity))), light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
        for (class_3887<T, M> layer : layers) {
            layer.method_4199(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, ageInTicks, 0.0F, 0.0F);
        }
        pose.method_22909();
    }

    /** setupRotations: turns the pose to the body's facing. */
    protected void method_4058(T entity, class_4587 pose, float ageInTicks, float yBodyRot, float partialTick) {
        // Only the yaw turn; Minecraft also tips dying entities over and lays sleeping ones down.
        pose.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yBodyRot));
    }

    /** scale: a hook for subclasses. */
    protected void method_4042(T entity, class_4587 pose, float partialTick) {
    }

    /** shouldShowName: an entity with a custom name shows it. */
    protected boolean method_4055(T entity) {
        return entity.method_16914();
    }

    /** getOverlayCoords: u from the white flash progress, v the untinted row (the stand-in keeps no hurt flash). */
    public static int method_23622(class_1309 entity, float whiteOverlayProgress) {
        return (int) (whiteOverlayProgress * 15.0F) | 10 << 16;
    }
}
