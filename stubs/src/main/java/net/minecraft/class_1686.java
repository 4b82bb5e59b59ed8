// Stand-in for Minecraft's ThrownPotion (intermediary class_1686): only what Dreamshift calls.
package net.minecraft;

// Flies under gravity and breaks (leaves the level) on landing or on striking a living entity other
// than its thrower. The splash's potion effects are the potion item's and not modelled.
public class class_1686 extends class_1297 {
    private class_1799 item = class_1799.field_8037;
    private class_1309 owner;

    public class_1686(class_1299<? extends class_1686> type, class_1937 level) {
        super(type, level);
    }

    public class_1686(class_1937 level, class_1309 owner) {
        this(class_1299.field_6045, level);
        this.owner = owner;
        method_5814(owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321());
    }

    @Override
    protected void method_5693() {
        // The potion stack is a plain field here; nothing else is synced.
    }

    /** setItem */
    public void method_16940(class_1799 stack) { this.item = stack.method_7972(); }

    /** shoot: along (x, y, z) at the given speed, spread by the inaccuracy. */
    public void method_7485(double x, double y, double z, float velocity, float inaccuracy) {
        double spread = 0.0075 * inaccuracy;
        class_243 motion = new class_243(x, y, z).method_1029()
                .method_1031((field_5974.method_43058() - 0.5) * spread, (field_5974.method_43058() - 0.5) * spread, (field_5974.method_43058() - 0.5) * spread)
                .method_1021(velocity);
        method_18799(motion);
        method_36456((float) Math.toDegrees(Math.atan2(motion.field_1352, motion.field_1350)));
        method_36457((float) Math.toDegrees(Math.atan2(motion.field_1351, motion.method_37267())));
    }

    @Override
    public void method_5773() {
        baseTick();
        moveWithGravity(0.05, 0.99);
        if (method_31481()) {
            return;
        }
        // Walls never stop it here; only the ground or a living entity breaks it, where Minecraft
        // breaks it on any block.
        boolean struck = !method_37908().method_8390(class_1309.class, method_5829(), e -> e != owner && e.method_5805()).isEmpty();
        if (struck || method_24828()) {
            method_31472();
        }
    }

    @Override
    protected void method_5652(class_2487 tag) {
        if (!item.method_7960()) {
            tag.method_10566("Item", item.method_7953(new class_2487()));
        }
    }

    @Override
    protected void method_5749(class_2487 tag) {
        item = tag.method_10545("Item") ? class_1799.method_7915(tag.method_10562("Item")) : class_1799.field_8037;
    }
}
