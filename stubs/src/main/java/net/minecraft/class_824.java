// Stand-in for Minecraft's BlockEntityRenderDispatcher (intermediary class_824): hands chests to the chest renderer; other block entities draw nothing.
package net.minecraft;

public class class_824 {
    private final class_826 chestRenderer = new class_826();

    /** render (fully lit: the stand-in levels have no light engine) */
    public void method_3555(class_2586 blockEntity, float partialTick, class_4587 pose, class_4597 buffers) {
        if (blockEntity instanceof class_2595) {
            // 15728880 packs block light and sky light, both at 15.
            chestRenderer.render(blockEntity, partialTick, pose, buffers, 15728880, class_4608.field_21444);
        }
    }
}
