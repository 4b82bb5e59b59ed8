// Stand-in for Minecraft's RenderTarget (intermediary class_276): a sized target; binding is GPU state, so it does nothing.
package net.minecraft;

public class class_276 {
    public int field_1482; // width
    public int field_1481; // height

    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
    }

    /** bindWrite */
    public void method_1235(boolean setViewport) {
    }

    /** bindRead */
    public void method_35610() {
    }

    /** unbindRead */
    public void method_1242() {
    }
}
