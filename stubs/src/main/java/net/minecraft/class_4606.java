// Stand-in for Minecraft's EyesLayer (intermediary class_4606): the parent model again, full bright, in the layer's render type.
package net.minecraft;

public abstract class class_4606<T extends class_1297, M extends class_591<?>> extends class_3887<T, M> {
    public class_4606(class_3883<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void method_4199(class_4587 pose, class_4597 buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Minecraft passes light 15728640 here, not 15728880.
        method_17165().method_2828(pose, buffers.getBuffer(method_23193()), 15728880, class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** renderType */
    public abstract class_1921 method_23193();
}
