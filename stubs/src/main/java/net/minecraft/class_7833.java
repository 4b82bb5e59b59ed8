// Stand-in for Minecraft's Axis (intermediary class_7833): rotations about the positive X, Y and Z axes (JOML).
package net.minecraft;

import org.joml.Quaternionf;

public interface class_7833 {
    class_7833 field_40714 = radians -> new Quaternionf().rotationX(radians); // XP
    class_7833 field_40716 = radians -> new Quaternionf().rotationY(radians); // YP
    class_7833 field_40718 = radians -> new Quaternionf().rotationZ(radians); // ZP

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
