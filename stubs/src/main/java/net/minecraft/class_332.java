// Stand-in for Minecraft's GuiGraphics (intermediary class_332): its pose stack and size are real; every draw call draws nothing (no GPU).
package net.minecraft;

public class class_332 {
    private final class_310 minecraft;
    private final class_4597.class_4598 bufferSource;
    private final class_4587 pose = new class_4587();

    public class_332(class_310 minecraft, class_4597.class_4598 bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** guiWidth */
    public int method_51421() { return minecraft.method_22683().getWidth(); }

    /** guiHeight */
    public int method_51443() { return minecraft.method_22683().getHeight(); }

    /** pose */
    public class_4587 method_51448() { return pose; }

    /** blit (texture region, scaled) */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    /** fill */
    public void method_25294(int x0, int y0, int x1, int y1, int color) {
    }

    /** drawCenteredString */
    public void method_27534(class_327 font, class_2561 text, int x, int y, int color) {
    }

    /** enableScissor */
    public void method_44379(int x0, int y0, int x1, int y1) {
    }

    /** disableScissor */
    public void method_44380() {
    }

    /** flush */
    public void method_51452() {
        bufferSource.method_22993();
    }
}
