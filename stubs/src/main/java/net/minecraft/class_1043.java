// Stand-in for Minecraft's DynamicTexture (intermediary class_1043): a texture that owns its image.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 pixels;

    public class_1043(class_1011 pixels) {
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
