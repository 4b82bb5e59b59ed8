// Stand-in for Minecraft's LookControl (intermediary class_1333): only what Dreamshift calls.
package net.minecraft;

// Turns the mob's head toward the wanted point for two ticks after each setLookAt, at most the given
// degrees per tick.
public class class_1333 {
    private final class_1588 mob;
    private class_243 wanted = class_243.field_1353;
    private float yMaxRotSpeed;
    private float xMaxRotAngle;
    private int lookAtCooldown;

    public class_1333(class_1588 mob) {
        this.mob = mob;
    }

    /** setLookAt(entity, yMaxRotSpeed, xMaxRotAngle): at the entity's eyes. */
    public void method_6226(class_1297 entity, float yMaxRotSpeed, float xMaxRotAngle) {
        method_6230(entity.method_23317(), entity.method_23320(), entity.method_23321(), yMaxRotSpeed, xMaxRotAngle);
    }

    /** setLookAt(x, y, z, yMaxRotSpeed, xMaxRotAngle) */
    public void method_6230(double x, double y, double z, float yMaxRotSpeed, float xMaxRotAngle) {
        this.wanted = new class_243(x, y, z);
        this.yMaxRotSpeed = yMaxRotSpeed;
        this.xMaxRotAngle = xMaxRotAngle;
        this.lookAtCooldown = 2;
    }

    // Host-side: the mob's tick turns the head.
    public void tick() {
        // Minecraft turns an idle head back toward the body; this one just leaves it.
        if (lookAtCooldown <= 0) {
            return;
        }
        lookAtCooldown--;
        double dx = wanted.field_1352 - mob.method_23317();
        double dy = wanted.field_1351 - mob.method_23320();
        double dz = wanted.field_1350 - mob.method_23321();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.method_5847(class_3532.method_15388(mob.method_5791(), yaw, yMaxRotSpeed));
        mob.method_36457(class_3532.method_15388(mob.method_36455(), pitch, xMaxRotAngle));
    }
}
