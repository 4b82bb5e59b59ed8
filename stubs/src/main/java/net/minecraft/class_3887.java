// Stand-in for Minecraft's RenderLayer (intermediary class_3887): a layer drawn on top of an entity model.
package net.minecraft;

public abstract class class_3887<T extends class_1297, M> {
    private final class_3883<T, M> renderer;

    public class_3887(class_3883<T, M> renderer) {
        this.renderer = renderer;
    }

    /** getParentModel */
    public M method_17165() {
        return renderer.method_4038();
    }

    /** render */
    public abstract void method_4199(class_4587 pose, class_4597 buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch);
}
