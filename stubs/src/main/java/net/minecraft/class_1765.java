// Stand-in for Minecraft's DoubleHighBlockItem (intermediary class_1765): only what Dreamshift calls.
package net.minecraft;

// The item of a two-block-high block such as a door; placing both halves is the placer's business.
public class class_1765 extends class_1747 {
    public class_1765(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }
}
