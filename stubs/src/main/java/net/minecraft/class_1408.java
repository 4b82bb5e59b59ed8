// Stand-in for Minecraft's PathNavigation (intermediary class_1408): only what Dreamshift calls.
package net.minecraft;

// No path finding: the mob walks straight at its target (an entity is followed as it moves), at the
// speed modifier times its movement speed attribute, turning to face where it goes.
public class class_1408 {
    private final class_1588 mob;
    private class_243 target;
    private class_1297 targetEntity;
    private double speedModifier = 1.0;

    public class_1408(class_1588 mob) {
        this.mob = mob;
    }

    /** moveTo(x, y, z, speed): false when the target lies beyond the mob's follow range. */
    public boolean method_6337(double x, double y, double z, double speed) {
        class_243 wanted = new class_243(x, y, z);
        if (mob.method_19538().method_1022(wanted) > mob.attributeValue(class_5134.field_23717)) {
            return false;
        }
        target = wanted;
        targetEntity = null;
        speedModifier = speed;
        return true;
    }

    /** moveTo(entity, speed) */
    public boolean method_6335(class_1297 entity, double speed) {
        if (!method_6337(entity.method_23317(), entity.method_23318(), entity.method_23321(), speed)) {
            return false;
        }
        targetEntity = entity;
        return true;
    }

    /** stop */
    public void method_6340() {
        target = null;
        targetEntity = null;
    }

    /** setSpeedModifier */
    public void method_6344(double speed) { this.speedModifier = speed; }

    /** isDone */
    public boolean method_6357() { return target == null; }

    // Host-side: the mob's tick walks one step.
    public void tick() {
        if (target == null) {
            return;
        }
        if (targetEntity != null) {
            if (targetEntity.method_31481()) {
                method_6340();
                return;
            }
            target = targetEntity.method_19538();
        }
        double dx = target.field_1352 - mob.method_23317();
        double dz = target.field_1350 - mob.method_23321();
        double distance = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(distance, speedModifier * mob.attributeValue(class_5134.field_23719));
        // The step has no vertical part, so these mobs never jump up a block as Minecraft's do.
        if (distance > 1.0E-4 && step > 0.0) {
            float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
            mob.method_36456(yaw);
            mob.method_5636(yaw);
            mob.method_5784(class_1313.field_6308, new class_243(dx / distance * step, 0.0, dz / distance * step));
        }
        if (distance - step < 0.5) {
            method_6340();
        }
    }
}
