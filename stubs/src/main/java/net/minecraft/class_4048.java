// Stand-in for Minecraft's EntityDimensions (intermediary class_4048): only what Dreamshift calls.
package net.minecraft;

public class class_4048 {
    public final float field_18067; // width
    public final float field_18068; // height

    public class_4048(float width, float height) {
        this.field_18067 = width;
        this.field_18068 = height;
    }

    /** scalable */
    public static class_4048 method_18384(float width, float height) {
        return new class_4048(width, height);
    }

    @Override public String toString() { return "EntityDimensions[w=" + field_18067 + ", h=" + field_18068 + "]"; }
}
