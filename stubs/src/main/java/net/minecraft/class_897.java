// Stand-in for Minecraft's EntityRenderer (intermediary class_897): only what Dreamshift calls or overrides; drawing is left out.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    protected float field_4673; // shadowRadius

    protected class_897(class_5617.class_5618 context) {
    }

    /** shouldRender: whether the entity's culling box is in view. */
    public boolean method_3933(T entity, class_4604 frustum, double cameraX, double cameraY, double cameraZ) {
        // The camera position is ignored; Minecraft also checks render distance and noCulling.
        return frustum.method_23093(entity.method_5830());
    }

    /** render: draws nothing (a name tag would be drawn here). */
    public void method_3936(T entity, float entityYaw, float partialTick, class_4587 pose, class_4597 buffers, int light) {
    }

    /** getTextureLocation */
    public abstract class_2960 method_3931(T entity);

    /** getBlockLightLevel: the stand-in levels have no light engine, so there is no block light. */
    protected int method_24087(T entity, class_2338 pos) {
        return 0;
    }
}
