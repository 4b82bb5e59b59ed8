// Stand-in for Minecraft's ItemInHandLayer (intermediary class_989): the held items would be drawn here; draws nothing.
package net.minecraft;

public class class_989<T extends class_1309, M extends class_591<T>> extends class_3887<T, M> {
    public class_989(class_3883<T, M> renderer, class_759 itemInHandRenderer) {
        super(renderer);
    }

    @Override
    public void method_4199(class_4587 pose, class_4597 buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
