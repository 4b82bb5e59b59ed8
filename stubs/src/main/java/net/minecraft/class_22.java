// Stand-in for Minecraft's MapItemSavedData (intermediary class_22): a map's saved NBT (scale, dimension, colours, ...), kept as read.
package net.minecraft;

public class class_22 extends class_18 {
    private final class_2487 data;

    private class_22(class_2487 data) {
        this.data = data;
    }

    /** load */
    public static class_22 method_32371(class_2487 tag) { return new class_22(tag.method_10553()); }

    @Override public class_2487 method_75(class_2487 tag) {
        data.method_10553().entries().forEach(tag::method_10566);
        return tag;
    }
}
