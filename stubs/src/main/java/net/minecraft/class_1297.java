// Stand-in for Minecraft's Entity (intermediary class_1297): only what Dreamshift calls.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    protected final class_5819 field_5974 = class_5819.method_43049(ThreadLocalRandom.current().nextLong()); // random
    protected final class_2945 field_6011; // entityData
    public int field_6012;     // tickCount
    public boolean field_5960; // noPhysics: moves straight through blocks
    public boolean field_6037; // hurtMarked: the server pushes this motion to the client
    public int field_6008;     // invulnerableTime
    private final class_1299<?> type;
    private class_1937 level;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_243 position = class_243.field_1353;
    private float yRot;
    private float xRot;
    private class_243 deltaMovement = class_243.field_1353;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean customNameVisible;
    private boolean removed;
    private float fallDistance;
    private int airSupply = 300;
    private class_2561 customName;
    private final Set<String> tags = new LinkedHashSet<>();
    private class_4048 dimensions;
    private float eyeHeight;
    private class_238 boundingBox;

    public class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.level = level;
        this.field_6011 = new class_2945(this);
        method_5693();
        this.dimensions = type.dimensions();
        this.eyeHeight = method_18394(class_4050.field_18076, dimensions);
        method_5814(0.0, 0.0, 0.0);
    }

    /** defineSynchedData */
    protected abstract void method_5693();

    /** readAdditionalSaveData */
    protected abstract void method_5749(class_2487 tag);

    /** addAdditionalSaveData */
    protected abstract void method_5652(class_2487 tag);

    // ---- identity and level ----

    /** level */
    public class_1937 method_37908() { return level; }

    // Host-side: Level.addFreshEntity (and teleports) put the entity in its level.
    public void setLevel(class_1937 level) { this.level = level; }

    /** getServer: null on a client level. */
    public net.minecraft.server.MinecraftServer method_5682() {
        return level instanceof class_3218 serverLevel ? serverLevel.method_8503() : null;
    }

    /** getType */
    public class_1299<?> method_5864() { return type; }

    /** getId */
    public int method_5628() { return id; }

    /** getUUID */
    public UUID method_5667() { return uuid; }

    /** setUUID */
    public void method_5826(UUID uuid) { this.uuid = uuid; }

    /** damageSources */
    public class_8109 method_48923() { return class_8109.INSTANCE; }

    // ---- position and rotation ----

    /** position */
    public class_243 method_19538() { return position; }

    public double method_23317() { return position.field_1352; }

    public double method_23318() { return position.field_1351; }

    public double method_23321() { return position.field_1350; }

    /** getEyeY */
    public double method_23320() { return position.field_1351 + eyeHeight; }

    /** getEyePosition */
    public class_243 method_33571() { return new class_243(method_23317(), method_23320(), method_23321()); }

    /** blockPosition */
    public class_2338 method_24515() { return class_2338.method_49638(position); }

    /** getOnPos: the block supporting the entity, just under its feet. */
    public class_2338 method_23312() { return class_2338.method_49637(method_23317(), method_23318() - 0.2, method_23321()); }

    /** chunkPosition */
    public class_1923 method_31476() { return new class_1923(method_24515()); }

    /** setPos */
    public void method_5814(double x, double y, double z) {
        position = new class_243(x, y, z);
        boundingBox = makeBoundingBox();
    }

    /** setPos(Vec3) */
    public void method_33574(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }

    /** moveTo: place and turn, with no movement between ticks. */
    public void method_5808(double x, double y, double z, float yRot, float xRot) {
        method_5814(x, y, z);
        method_36456(yRot);
        method_36457(xRot);
    }

    /** teleportTo */
    public void method_5859(double x, double y, double z) { method_5808(x, y, z, yRot, xRot); }

    public float method_36454() { return yRot; }

    public float method_36455() { return xRot; }

    public void method_36456(float yRot) { this.yRot = yRot; }

    public void method_36457(float xRot) { this.xRot = xRot; }

    /** setYBodyRot: only living entities have a body to turn (LivingEntity overrides). */
    public void method_5636(float yBodyRot) {
    }

    /** setYHeadRot: only living entities have a head to turn (LivingEntity overrides). */
    public void method_5847(float yHeadRot) {
    }

    /** getYHeadRot */
    public float method_5791() { return 0.0F; }

    /** getLookAngle */
    public class_243 method_5720() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new class_243(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** getViewVector: no between-tick interpolation here, so the partial tick changes nothing. */
    public class_243 method_5828(float partialTick) { return method_5720(); }

    /** distanceToSqr(x, y, z) */
    public double method_5649(double x, double y, double z) {
        double dx = method_23317() - x, dy = method_23318() - y, dz = method_23321() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(Vec3) */
    public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); }

    /** distanceToSqr(Entity) */
    public double method_5858(class_1297 other) { return method_5707(other.method_19538()); }

    /** distanceTo */
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    // ---- size ----

    /** getDimensions */
    public class_4048 method_18377(class_4050 pose) { return type.dimensions(); }

    /** getStandingEyeHeight */
    protected float method_18394(class_4050 pose, class_4048 dimensions) { return dimensions.field_18068 * 0.85F; }

    /** refreshDimensions */
    public void method_18382() {
        dimensions = method_18377(class_4050.field_18076);
        eyeHeight = method_18394(class_4050.field_18076, dimensions);
        boundingBox = makeBoundingBox();
    }

    /** getBbWidth */
    public float method_17681() { return dimensions.field_18067; }

    /** getBbHeight */
    public float method_17682() { return dimensions.field_18068; }

    /** getBoundingBox */
    public class_238 method_5829() { return boundingBox; }

    /** getBoundingBoxForCulling */
    public class_238 method_5830() { return boundingBox; }

    private class_238 makeBoundingBox() {
        double half = dimensions.field_18067 / 2.0;
        return new class_238(method_23317() - half, method_23318(), method_23321() - half,
                method_23317() + half, method_23318() + dimensions.field_18068, method_23321() + half);
    }

    /** shouldRenderAtSqrDistance: within 64 box sizes, as the renderer would ask. */
    public boolean method_5640(double distanceSqr) {
        double size = Math.max(dimensions.field_18067, dimensions.field_18068) * 64.0;
        return distanceSqr < size * size;
    }

    // ---- motion ----

    /** getDeltaMovement */
    public class_243 method_18798() { return deltaMovement; }

    /** setDeltaMovement */
    public void method_18799(class_243 motion) { this.deltaMovement = motion; }

    public void method_18800(double x, double y, double z) { this.deltaMovement = new class_243(x, y, z); }

    /** push(x, y, z): adds to the motion. */
    public void method_5762(double x, double y, double z) { deltaMovement = deltaMovement.method_1031(x, y, z); }

    /** push(Entity): the two entities nudge apart horizontally. */
    public void method_5697(class_1297 other) {
        if (field_5960 || other.field_5960) {
            return;
        }
        double dx = other.method_23317() - method_23317(), dz = other.method_23321() - method_23321();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 0.01) {
            return;
        }
        // Unlike Minecraft, which pushes harder the more two entities overlap, the push here is
        // always a fixed 0.05 along the line between them.
        dx = dx / length * 0.05;
        dz = dz / length * 0.05;
        method_5762(-dx, 0.0, -dz);
        other.method_5762(dx, 0.0, dz);
    }

    /** onGround */
    public boolean method_24828() { return onGround; }

    public void method_24830(boolean onGround) { this.onGround = onGround; }

    /** resetFallDistance */
    public void method_38785() { fallDistance = 0.0F; }

    /** isNoGravity */
    public boolean method_5740() { return noGravity; }

    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * move: noPhysics entities go straight through; others stop on the blocks below and above
     * them, which lands them (onGround) and ends their fall.
     */
    public void method_5784(class_1313 moverType, class_243 movement) {
        if (field_5960) {
            method_33574(position.method_1019(movement));
            return;
        }
        class_243 allowed = collide(movement);
        method_33574(position.method_1019(allowed));
        boolean verticalHit = allowed.field_1351 != movement.field_1351;
        // Unlike Minecraft, a move with no vertical part leaves onGround as it was; the game
        // clears it on any move that does not land on something below.
        if (movement.field_1351 != 0.0) {
            onGround = verticalHit && movement.field_1351 < 0.0;
        }
        if (verticalHit) {
            deltaMovement = new class_243(deltaMovement.field_1352, 0.0, deltaMovement.field_1350);
        }
        if (onGround) {
            if (fallDistance > 0.0F) {
                onLanded(fallDistance);
            }
            fallDistance = 0.0F;
        } else if (allowed.field_1351 < 0.0) {
            fallDistance -= (float) allowed.field_1351;
        }
    }

    // Host-side hook: the entity came down after falling that far (LivingEntity takes fall damage).
    protected void onLanded(float distance) {
    }

    /** collide (the collision mixin's target). */
    private class_243 collide(class_243 movement) {
        return collideBoundingBox(this, movement, boundingBox, level, List.of());
    }

    /**
     * collideBoundingBox (the collision mixin's target). Block collision is plain here: any non-air
     * block counts as a full cube and only vertical contact is resolved, so entities stand on floors
     * and bump ceilings; entity shapes and walls don't stop them.
     */
    public static class_243 collideBoundingBox(class_1297 entity, class_243 movement, class_238 box, class_1937 level, List<class_265> entityCollisions) {
        double dy = movement.field_1351;
        if (level == null || dy == 0.0) {
            return movement;
        }
        int x0 = (int) Math.floor(box.field_1323 + 1.0E-7), x1 = (int) Math.floor(box.field_1320 - 1.0E-7);
        int z0 = (int) Math.floor(box.field_1321 + 1.0E-7), z1 = (int) Math.floor(box.field_1324 - 1.0E-7);
        if (dy < 0.0) {
            for (int y = (int) Math.floor(box.field_1322 + 1.0E-7) - 1; y >= (int) Math.floor(box.field_1322 + dy); y--) {
                if (solidLayer(level, x0, x1, y, z0, z1)) {
                    dy = Math.max(dy, y + 1 - box.field_1322);
                    break;
                }
            }
        } else {
            for (int y = (int) Math.ceil(box.field_1325 - 1.0E-7); y <= (int) Math.floor(box.field_1325 + dy); y++) {
                if (solidLayer(level, x0, x1, y, z0, z1)) {
                    dy = Math.min(dy, y - box.field_1325);
                    break;
                }
            }
        }
        return new class_243(movement.field_1352, dy, movement.field_1350);
    }

    private static boolean solidLayer(class_1937 level, int x0, int x1, int y, int z0, int z1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!level.method_8320(new class_2338(x, y, z)).method_26215()) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- ticking ----

    /** tick: the base entity just drifts by its motion. */
    public void method_5773() {
        baseTick();
        // Minecraft's Entity.tick only runs baseTick; this stub also moves the entity by its
        // motion.
        if (!deltaMovement.equals(class_243.field_1353)) {
            method_5784(class_1313.field_6308, deltaMovement);
        }
    }

    // Host-side: what every entity does each tick before it moves.
    protected void baseTick() {
        field_6012++;
        if (field_6008 > 0) {
            field_6008--;
        }
        if (level != null && method_23318() < level.method_31607() - 64) {
            onBelowWorld();
        }
    }

    // Host-side: far below the world, plain entities vanish (LivingEntity takes void damage).
    protected void onBelowWorld() { method_31472(); }

    // Host-side: gravity, then the move, then drag (item, falling block and potion entities).
    protected void moveWithGravity(double gravity, double drag) {
        if (!noGravity) {
            deltaMovement = deltaMovement.method_1031(0.0, -gravity, 0.0);
        }
        method_5784(class_1313.field_6308, deltaMovement);
        deltaMovement = deltaMovement.method_1021(drag);
    }

    // ---- state flags ----

    /** isAlive */
    public boolean method_5805() { return !removed; }

    /** isRemoved */
    public boolean method_31481() { return removed; }

    /** discard: leaves its level for good. */
    public void method_31472() {
        if (removed) {
            return;
        }
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    /** shouldBeSaved */
    public boolean method_31746() { return !removed; }

    /** hurt: an entity without health takes no damage. */
    public boolean method_5643(class_1282 source, float amount) { return false; }

    /** setInvulnerable */
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }

    // Host-side
    public boolean isInvulnerable() { return invulnerable; }

    /** isSpectator: only players can be spectators. */
    public boolean method_7325() { return false; }

    /** isSilent */
    public boolean method_5701() { return silent; }

    public void method_5803(boolean silent) { this.silent = silent; }

    /** isInvisible */
    public boolean method_5767() { return invisible; }

    // Host-side
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /** isSprinting */
    public boolean method_5624() { return sprinting; }

    /** getMaxAirSupply */
    public int method_5748() { return 300; }

    /** setAirSupply */
    public void method_5855(int air) { this.airSupply = air; }

    /** stopRiding: nothing rides anything in the stand-in, so there is nothing to leave. */
    public void method_5848() {
    }

    /** isPickable */
    public boolean method_5863() { return false; }

    /** isPushable */
    public boolean method_5810() { return false; }

    /** canBeCollidedWith */
    public boolean method_30948() { return false; }

    /** canCollideWith */
    public boolean method_30949(class_1297 other) { return other.method_30948(); }

    /** isAttackable */
    public boolean method_5675() { return true; }

    /** onSyncedDataUpdated: a hook for subclasses when an entity data slot changes. */
    public void method_5674(class_2940<?> key) {
    }

    // ---- names, tags and sounds ----

    /** setCustomName */
    public void method_5665(class_2561 name) { this.customName = name; }

    /** hasCustomName */
    public boolean method_16914() { return customName != null; }

    /** isCustomNameVisible */
    public boolean method_5807() { return customNameVisible; }

    public void method_5880(boolean visible) { this.customNameVisible = visible; }

    // Host-side: the entity's scoreboard-style tags (saved with it).
    public Set<String> tags() { return tags; }

    /** playSound: the sound engine is left out, so nothing is played or recorded. */
    public void method_5783(class_3414 sound, float volume, float pitch) {
    }

    /** playStepSound: likewise only a sound. */
    protected void method_5712(class_2338 pos, class_2680 state) {
    }

    // ---- saving (host-side: the level's entity storage calls these) ----

    public class_2487 save(class_2487 tag) {
        // The key names and layout differ from Minecraft's, which saves Pos, Motion and Rotation
        // as lists and Tags as a list of strings.
        tag.method_25927("UUID", uuid);
        tag.method_10549("X", method_23317());
        tag.method_10549("Y", method_23318());
        tag.method_10549("Z", method_23321());
        tag.method_10549("MotionX", deltaMovement.field_1352);
        tag.method_10549("MotionY", deltaMovement.field_1351);
        tag.method_10549("MotionZ", deltaMovement.field_1350);
        tag.method_10548("Yaw", yRot);
        tag.method_10548("Pitch", xRot);
        tag.method_10548("FallDistance", fallDistance);
        tag.method_10556("OnGround", onGround);
        tag.method_10556("NoGravity", noGravity);
        tag.method_10556("Silent", silent);
        tag.method_10556("Invulnerable", invulnerable);
        class_2487 tagSet = new class_2487();
        tags.forEach(name -> tagSet.method_10556(name, true));
        tag.method_10566("Tags", tagSet);
        method_5652(tag);
        return tag;
    }

    public void load(class_2487 tag) {
        if (tag.method_25928("UUID")) {
            uuid = tag.method_25926("UUID");
        }
        method_5808(tag.method_10574("X"), tag.method_10574("Y"), tag.method_10574("Z"), tag.method_10583("Yaw"), tag.method_10583("Pitch"));
        deltaMovement = new class_243(tag.method_10574("MotionX"), tag.method_10574("MotionY"), tag.method_10574("MotionZ"));
        fallDistance = tag.method_10583("FallDistance");
        onGround = tag.method_10577("OnGround");
        noGravity = tag.method_10577("NoGravity");
        silent = tag.method_10577("Silent");
        invulnerable = tag.method_10577("Invulnerable");
        tags.clear();
        tags.addAll(tag.method_10562("Tags").entries().keySet());
        method_5749(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + type + " at " + position + "]";
    }
}
