// Stand-in for Minecraft's ChestRenderer (intermediary class_826): Dreamshift injects into its render; draws nothing.
package net.minecraft;

public class class_826 {
    public void render(class_2586 blockEntity, float partialTick, class_4587 pose, class_4597 buffers, int light, int overlay) {
    }
}
