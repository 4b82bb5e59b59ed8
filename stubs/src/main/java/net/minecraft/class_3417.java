// Stand-in for Minecraft's SoundEvents (intermediary class_3417): only what Dreamshift calls.
package net.minecraft;

// Each constant is registered under its vanilla id in the sound event registry when this class loads.
public class class_3417 {
    public static final class_3414 field_17481 = register("item.book.page_turn");
    public static final class_3414 field_17482 = register("item.book.put");
    public static final class_3414 field_40971 = register("block.chiseled_bookshelf.insert_enchanted");
    public static final class_3414 field_40973 = register("block.chiseled_bookshelf.pickup");
    public static final class_3414 field_14808 = register("ambient.cave");
    public static final class_3414 field_14956 = register("entity.lightning_bolt.impact");
    public static final class_3414 field_26980 = register("block.sculk_sensor.clicking");
    public static final class_3414 field_14791 = register("block.portal.trigger");

    private static class_3414 register(String path) {
        class_2960 id = new class_2960("minecraft", path);
        return class_7923.field_41172.register(id, class_3414.method_47908(id));
    }
}
