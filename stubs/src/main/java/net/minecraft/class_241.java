// Stand-in for Minecraft's Vec2 (intermediary class_241): a rotation pair as CommandSourceStack reports it.
package net.minecraft;

public class class_241 {
    public final float field_1343; // x: pitch
    public final float field_1342; // y: yaw

    public class_241(float x, float y) {
        this.field_1343 = x;
        this.field_1342 = y;
    }
}
