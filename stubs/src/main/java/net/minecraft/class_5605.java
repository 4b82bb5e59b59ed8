// Stand-in for Minecraft's CubeDeformation (intermediary class_5605): how far cubes grow past their size.
package net.minecraft;

public class class_5605 {
    public static final class_5605 field_27715 = new class_5605(0.0F); // NONE
    final float grow;

    public class_5605(float grow) {
        this.grow = grow;
    }
}
