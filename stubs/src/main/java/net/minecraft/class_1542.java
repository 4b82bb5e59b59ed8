// Stand-in for Minecraft's ItemEntity (intermediary class_1542): only what Dreamshift calls.
package net.minecraft;

/**
 * Falls under gravity, slows on the ground, counts down its pickup delay and leaves the level when
 * empty or after 6000 ticks unless its lifetime is unlimited; unlike Minecraft's item entity, it
 * never merges with nearby matching stacks and has no health to lose to damage.
 */
public class class_1542 extends class_1297 {
    private static final int NEVER_PICK_UP = 32767;
    private static final int LIFETIME = 6000;
    private class_1799 item = class_1799.field_8037;
    private int age;
    private int pickupDelay;
    private boolean unlimitedLifetime;

    public class_1542(class_1299<? extends class_1542> type, class_1937 level) {
        super(type, level);
    }

    public class_1542(class_1937 level, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, level);
        method_5814(x, y, z);
        method_6979(stack);
        method_36456(field_5974.method_43057() * 360.0F);
        method_18800(field_5974.method_43058() * 0.2 - 0.1, 0.2, field_5974.method_43058() * 0.2 - 0.1);
    }

    @Override
    protected void method_5693() {
        // The stack is a plain field here; nothing else is synced.
    }

    /** getItem */
    public class_1799 method_6983() { return item; }

    /** setItem */
    public void method_6979(class_1799 stack) { this.item = stack; }

    /** setNeverPickUp */
    public void method_6989() { this.pickupDelay = NEVER_PICK_UP; }

    /** setUnlimitedLifetime: never despawns. */
    public void method_35190() { this.unlimitedLifetime = true; }

    // Host-side
    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    // Host-side: a player touching the item takes what fits in its inventory.
    public void playerTouch(class_1657 player) {
        if (pickupDelay != 0 || item.method_7960()) {
            return;
        }
        player.method_31548().method_7394(item);
        if (item.method_7960()) {
            method_31472();
        }
    }

    @Override
    public void method_5773() {
        baseTick();
        if (pickupDelay > 0 && pickupDelay != NEVER_PICK_UP) {
            pickupDelay--;
        }
        moveWithGravity(0.04, 0.98);
        if (method_24828()) {
            class_243 motion = method_18798();
            method_18800(motion.field_1352 * 0.6, motion.field_1351, motion.field_1350 * 0.6);
        }
        age++;
        if (item.method_7960() || !unlimitedLifetime && age >= LIFETIME) {
            method_31472();
        }
    }

    @Override
    protected void method_5652(class_2487 tag) {
        tag.method_10569("Age", age);
        tag.method_10569("PickupDelay", pickupDelay);
        tag.method_10556("UnlimitedLifetime", unlimitedLifetime);
        if (!item.method_7960()) {
            tag.method_10566("Item", item.method_7953(new class_2487()));
        }
    }

    @Override
    protected void method_5749(class_2487 tag) {
        age = tag.method_10550("Age");
        pickupDelay = tag.method_10550("PickupDelay");
        unlimitedLifetime = tag.method_10577("UnlimitedLifetime");
        item = tag.method_10545("Item") ? class_1799.method_7915(tag.method_10562("Item")) : class_1799.field_8037;
    }
}
