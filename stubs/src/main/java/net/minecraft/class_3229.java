// Stand-in for Minecraft's FlatLayerInfo (intermediary class_3229): a layer of one block, some blocks high.
package net.minecraft;

public class class_3229 {
    private final int height;
    private final class_2248 block;

    public class_3229(int height, class_2248 block) {
        this.height = height;
        this.block = block;
    }

    // host-side
    public int height() { return height; }

    // host-side
    public class_2248 block() { return block; }
}
