// Stand-in for Minecraft's DimensionType (intermediary class_2874): the build height range of a dimension.
package net.minecraft;

public class class_2874 {
    private final int minY;
    private final int height;

    // host-side: built from a data pack's dimension_type file (min_y, height) or the overworld's values.
    public class_2874(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    // host-side
    public int minY() { return minY; }

    // host-side
    public int height() { return height; }
}
