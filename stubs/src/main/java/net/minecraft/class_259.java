// Stand-in for Minecraft's Shapes (intermediary class_259): building shapes and moving boxes against them.
package net.minecraft;

import java.util.List;

public class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 BLOCK = method_1081(0, 0, 0, 1, 1, 1);

    /** empty */
    public static class_265 method_1073() { return EMPTY; }

    /** block: the full cube. */
    public static class_265 method_1077() { return BLOCK; }

    /** box */
    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // No check that each min is at most its max, unlike the game's Shapes.box, which throws
        // IllegalArgumentException for an inverted box.
        return new class_265(List.of(new class_238(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    /** collide: how far the box can move along the axis (up to distance) before touching one of the shapes. */
    public static double method_1085(class_2350.class_2351 axis, class_238 box, Iterable<class_265> shapes, double distance) {
        for (class_265 shape : shapes) {
            for (class_238 b : shape.method_1090()) {
                if (Math.abs(distance) < 1.0E-7) return 0.0;
                if (!overlapsOthers(axis, box, b)) continue;
                double boxMin = min(axis, box), boxMax = max(axis, box);
                if (distance > 0 && min(axis, b) >= boxMax - 1.0E-7) distance = Math.min(distance, min(axis, b) - boxMax);
                else if (distance < 0 && max(axis, b) <= boxMin + 1.0E-7) distance = Math.max(distance, max(axis, b) - boxMin);
            }
        }
        return distance;
    }

    private static boolean overlapsOthers(class_2350.class_2351 axis, class_238 a, class_238 b) {
        boolean x = a.field_1323 < b.field_1320 - 1.0E-7 && a.field_1320 > b.field_1323 + 1.0E-7;
        boolean y = a.field_1322 < b.field_1325 - 1.0E-7 && a.field_1325 > b.field_1322 + 1.0E-7;
        boolean z = a.field_1321 < b.field_1324 - 1.0E-7 && a.field_1324 > b.field_1321 + 1.0E-7;
        return switch (axis) { case field_11048 -> y && z; case field_11052 -> x && z; default -> x && y; };
    }

    private static double min(class_2350.class_2351 axis, class_238 b) {
        return switch (axis) { case field_11048 -> b.field_1323; case field_11052 -> b.field_1322; default -> b.field_1321; };
    }

    private static double max(class_2350.class_2351 axis, class_238 b) {
        return switch (axis) { case field_11048 -> b.field_1320; case field_11052 -> b.field_1325; default -> b.field_1324; };
    }
}
