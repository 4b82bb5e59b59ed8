// Stand-in for Minecraft's FallingBlockEntity (intermediary class_1540): only what Dreamshift calls.
package net.minecraft;

// Falls under gravity; on landing it hurts the living entities it lands on (when told to) and sets
// its block down where it lies, if that spot is empty.
public class class_1540 extends class_1297 {
    private class_2680 blockState = class_2246.field_10124.method_9564();
    private int time;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    public class_1540(class_1299<? extends class_1540> type, class_1937 level) {
        super(type, level);
    }

    /** fall: the block at pos becomes a falling entity in the level. */
    public static class_1540 method_40005(class_1937 level, class_2338 pos, class_2680 state) {
        class_1540 entity = new class_1540(class_1299.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.method_5808(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, 0.0F, 0.0F);
        level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
        level.method_8649(entity);
        return entity;
    }

    @Override
    protected void method_5693() {
        // The block state is a plain field here; nothing else is synced.
    }

    /** setHurtsEntities: damage per block fallen, capped at max. */
    public void method_6965(float damagePerDistance, int max) {
        this.hurtEntities = true;
        this.fallDamagePerDistance = damagePerDistance;
        this.fallDamageMax = max;
    }

    /** disableDrop: a block that cannot be set down is never dropped as an item here anyway. */
    public void method_49181() {
    }

    @Override
    public void method_5773() {
        baseTick();
        time++;
        moveWithGravity(0.04, 0.98);
        if (method_31481()) {
            return;
        }
        if (method_24828()) {
            class_2338 pos = method_24515();
            // Only air takes the block, and otherwise it is lost; Minecraft also replaces plants
            // and the like, or else drops it as an item.
            if (method_37908().method_8320(pos).method_26215()) {
                method_37908().method_8652(pos, blockState, 3);
            }
            method_31472();
        } else if (time > 600) {
            method_31472();
        }
    }

    @Override
    protected void onLanded(float distance) {
        int blocks = (int) Math.ceil(distance - 1.0F);
        if (!hurtEntities || blocks <= 0) {
            return;
        }
        float damage = Math.min((float) Math.floor(blocks * fallDamagePerDistance), fallDamageMax);
        for (class_1309 living : method_37908().method_8390(class_1309.class, method_5829(), class_1309::method_5805)) {
            living.method_5643(method_48923().fallingBlock(), damage);
        }
    }

    // The block state itself is not written: block state NBT is not modelled.
    @Override
    protected void method_5652(class_2487 tag) {
        tag.method_10569("Time", time);
        tag.method_10556("HurtEntities", hurtEntities);
        tag.method_10548("FallHurtAmount", fallDamagePerDistance);
        tag.method_10569("FallHurtMax", fallDamageMax);
    }

    @Override
    protected void method_5749(class_2487 tag) {
        time = tag.method_10550("Time");
        hurtEntities = tag.method_10577("HurtEntities");
        fallDamagePerDistance = tag.method_10583("FallHurtAmount");
        fallDamageMax = tag.method_10550("FallHurtMax");
    }
}
