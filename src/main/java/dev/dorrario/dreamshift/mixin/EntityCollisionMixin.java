/*
 * Besides skipping block collisions, this rebuilds movement clipping by hand for
 * collideBoundingBox, using only the passed entity shapes and, when needed, the world-border
 * shape, clipped one axis at a time. The instance collide method is cancelled outright with the
 * requested movement. Priority 900 sits below the Mixin default of 1000, which affects ordering
 * against other mixins on class_1297.
 */
package dev.dorrario.dreamshift.mixin;

import dev.dorrario.dreamshift.slip.DreamshiftPhasingState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2784;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets entities that {@link DreamshiftPhasingState} marks as phasing skip block
 * collisions: collide returns the movement unchanged, and collideBoundingBox
 * resolves only entity and world border collisions.
 */
@Mixin(value = class_1297.class, priority = 900)
public abstract class EntityCollisionMixin {

    @Inject(method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;", at = @At("HEAD"), cancellable = true)
    private void dreamshift$bypassCollideWhenPhasing(class_243 movement, CallbackInfoReturnable<class_243> cir) {
        class_1297 self = (class_1297) (Object) this;
        if (DreamshiftPhasingState.shouldBypassBlockCollisions(self)) {
            // Returning the input vector cancels collide entirely, so no clipping of any kind
            // applies through this path for a phasing entity.
            cir.setReturnValue(movement);
        }
    }

    @Inject(method = "collideBoundingBox", at = @At("HEAD"), cancellable = true)
    private static void dreamshift$bypassBlockCollisionsWhenPhasing(
            class_1297 entity,
            class_243 movement,
            class_238 box,
            class_1937 level,
            List<class_265> entityCollisions,
            CallbackInfoReturnable<class_243> cir
    ) {
        if (!DreamshiftPhasingState.shouldBypassBlockCollisions(entity)) {
            return;
        }

        // A new list sized for one extra shape is built, so the caller's entityCollisions list is
        // never modified.
        List<class_265> retainedCollisions = new ArrayList<>(entityCollisions.size() + 1);
        retainedCollisions.addAll(entityCollisions);

        class_2784 worldBorder = level.method_8621();
        // The border shape is added only when the box shifted by the full movement trips
        // method_39459 for this entity; a null entity skips the border.
        if (entity != null && worldBorder.method_39459(entity, box.method_18804(movement))) {
            retainedCollisions.add(worldBorder.method_17903());
        }

        cir.setReturnValue(dreamshift$collideWithShapes(movement, box, retainedCollisions));
    }

    /**
     * Clips movement against shapes one axis at a time via method_1085, shifting the box after
     * each clipped axis so later axes test from the new position. Y always goes first; of X and Z,
     * the smaller magnitude goes last. For example, movement (0.2, 0, 0.5) has |x| < |z|, so Z is
     * clipped and applied before X.
     */
    private static class_243 dreamshift$collideWithShapes(class_243 movement, class_238 box, List<class_265> shapes) {
        // With no shapes nothing can block, so the movement comes back as is.
        if (shapes.isEmpty()) {
            return movement;
        }

        double x = movement.field_1352;
        double y = movement.field_1351;
        double z = movement.field_1350;

        if (y != 0.0) {
            y = class_259.method_1085(class_2350.class_2351.field_11052, box, shapes, y);
            if (y != 0.0) {
                box = box.method_989(0.0, y, 0.0);
            }
        }

        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst && z != 0.0) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, z);
            if (z != 0.0) {
                box = box.method_989(0.0, 0.0, z);
            }
        }

        if (x != 0.0) {
            x = class_259.method_1085(class_2350.class_2351.field_11048, box, shapes, x);
            // The box only needs moving after X when Z is still to be clipped; in the Z-first
            // order nothing reads it again.
            if (!zFirst && x != 0.0) {
                box = box.method_989(x, 0.0, 0.0);
            }
        }

        if (!zFirst && z != 0.0) {
            z = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, z);
        }

        return new class_243(x, y, z);
    }
}
