// Stand-in for Minecraft's Items (intermediary class_1802): only what Dreamshift calls.
package net.minecraft;

// Each constant is registered under its vanilla id in the item registry when this class loads, and
// so is a block item for every vanilla block in class_2246 (a door's being a double-high one).
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1747(class_2246.field_10124, new class_1792.class_1793()));
    public static final class_1792 field_8407 = register("paper", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8204 = register("filled_map", new class_1806(new class_1792.class_1793()));
    public static final class_1792 field_8574 = register("potion", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8436 = register("splash_potion", new class_1792(new class_1792.class_1793().method_7889(1)));
    /**
     * The lantern is registered first as a plain item, so the loop below gives its block none,
     * unlike Minecraft, where it is a block item.
     */
    public static final class_1792 field_17515 = register("lantern", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8360 = register("written_book", new class_1792(new class_1792.class_1793().method_7889(16)));

    static {
        for (class_2248 block : class_7923.field_41175) {
            class_2960 id = class_7923.field_41175.method_10221(block);
            if (!id.method_12836().equals("minecraft") || class_7923.field_41178.method_10250(id)) continue;
            class_1792.class_1793 properties = new class_1792.class_1793();
            class_7923.field_41178.register(id, block instanceof class_2323 ? new class_1765(block, properties) : new class_1747(block, properties));
        }
    }

    // host-side: loads Blocks and Items, so their registry entries exist before anything looks them up by id.
    public static void bootstrap() {
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_7923.field_41178.register(new class_2960("minecraft", id), item);
    }
}
