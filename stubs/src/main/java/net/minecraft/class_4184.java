// Stand-in for Minecraft's Camera (intermediary class_4184): a position and a look rotation (JOML).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 position = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();

    /** Host-side: puts the camera at the entity's eyes, looking where it looks (yaw 0 faces +Z, positive pitch looks down). */
    public void setup(class_1297 entity) {
        position = entity.method_33571();
        rotation.rotationYXZ((float) Math.toRadians(-entity.method_36454()), (float) Math.toRadians(entity.method_36455()), 0.0F);
    }

    /** getPosition */
    public class_243 method_19326() {
        return position;
    }

    /** getLeftVector */
    public Vector3f method_35689() {
        return rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
    }

    /** getUpVector */
    public Vector3f method_19336() {
        return rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
    }
}
