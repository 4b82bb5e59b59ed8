// Stand-in for Minecraft's SectionPos (intermediary class_4076): only what Dreamshift calls.
package net.minecraft;

public class class_4076 extends class_2382 {
    private class_4076(int x, int y, int z) {
        super(x, y, z);
    }

    /** blockToSectionCoord */
    public static int method_18675(int block) { return block >> 4; }
}
