// Stand-in for Minecraft's EntityType (intermediary class_1299): only what Dreamshift calls.
package net.minecraft;

public class class_1299<T extends class_1297> {
    // ARMOR_STAND has no entity class here, so it cannot be created (create answers null, as for
    // vanilla types that cannot be summoned).
    public static final class_1299<class_1297> field_6131 = new class_1299<>(null, class_1311.field_17715, class_4048.method_18384(0.5F, 1.975F), "armor_stand");
    public static final class_1299<class_1542> field_6052 = new class_1299<>(class_1542::new, class_1311.field_17715, class_4048.method_18384(0.25F, 0.25F), "item");
    public static final class_1299<class_1533> field_6043 = new class_1299<>(class_1533::new, class_1311.field_17715, class_4048.method_18384(0.5F, 0.5F), "item_frame");
    public static final class_1299<class_5915> field_28401 = new class_1299<>(class_5915::new, class_1311.field_17715, class_4048.method_18384(0.5F, 0.5F), "glow_item_frame");
    public static final class_1299<class_1686> field_6045 = new class_1299<>(class_1686::new, class_1311.field_17715, class_4048.method_18384(0.25F, 0.25F), "potion");
    // Host-side: the types of the entities the stand-in itself makes.
    public static final class_1299<class_1540> FALLING_BLOCK = new class_1299<>(class_1540::new, class_1311.field_17715, class_4048.method_18384(0.98F, 0.98F), "falling_block");
    public static final class_1299<class_1657> PLAYER = new class_1299<>(null, class_1311.field_17715, class_4048.method_18384(0.6F, 1.8F), "player");

    private final class_4049<T> factory;
    private final class_1311 category;
    private final class_4048 dimensions;
    private final String name;

    public class_1299(class_4049<T> factory, class_1311 category, class_4048 dimensions, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.name = name;
    }

    /** create: a new entity of this type in the level, not yet added to it. */
    public T method_5883(class_1937 level) {
        return factory == null ? null : factory.create(this, level);
    }

    // Host-side
    public class_4048 dimensions() { return dimensions; }
    public class_1311 category() { return category; }

    @Override public String toString() { return "EntityType[" + name + "]"; }

    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 level);
    }

    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 category;
        private class_4048 dimensions = class_4048.method_18384(0.6F, 1.8F);

        private class_1300(class_4049<T> factory, class_1311 category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 category) {
            return new class_1300<>(factory, category);
        }

        /** sized */
        public class_1300<T> method_17687(float width, float height) {
            this.dimensions = class_4048.method_18384(width, height);
            return this;
        }

        /** clientTrackingRange: only the server's client tracker reads it; nothing tracks here. */
        public class_1300<T> method_27299(int range) {
            return this;
        }

        /** updateInterval: likewise for the tracker's update rate. */
        public class_1300<T> method_27300(int interval) {
            return this;
        }

        /** build */
        public class_1299<T> method_5905(String name) {
            return new class_1299<>(factory, category, dimensions, name);
        }
    }
}
