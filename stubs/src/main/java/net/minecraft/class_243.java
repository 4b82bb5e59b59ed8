// Stand-in for Minecraft's Vec3 (intermediary class_243): only what Dreamshift calls.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352; // x
    public final double field_1351; // y
    public final double field_1350; // z

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    /** atCenterOf */
    public static class_243 method_24953(class_2382 p) { return new class_243(p.x + 0.5, p.y + 0.5, p.z + 0.5); }

    /** atBottomCenterOf */
    public static class_243 method_24955(class_2382 p) { return new class_243(p.x + 0.5, p.y, p.z + 0.5); }

    public double method_10216() { return field_1352; }

    public double method_10214() { return field_1351; }

    public double method_10215() { return field_1350; }

    /** with(axis, value): this vector with one coordinate replaced. */
    public class_243 method_38499(class_2350.class_2351 axis, double v) {
        return switch (axis) {
            case field_11048 -> new class_243(v, field_1351, field_1350);
            case field_11052 -> new class_243(field_1352, v, field_1350);
            case field_11051 -> new class_243(field_1352, field_1351, v);
        };
    }

    /** add(Vec3) */
    public class_243 method_1019(class_243 v) { return method_1031(v.field_1352, v.field_1351, v.field_1350); }

    /** add(x, y, z) */
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }

    /** subtract(Vec3) */
    public class_243 method_1020(class_243 v) { return method_1031(-v.field_1352, -v.field_1351, -v.field_1350); }

    /** subtract(x, y, z) */
    public class_243 method_1023(double x, double y, double z) { return method_1031(-x, -y, -z); }

    /** scale */
    public class_243 method_1021(double f) { return new class_243(field_1352 * f, field_1351 * f, field_1350 * f); }

    /** dot */
    public double method_1026(class_243 v) { return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350; }

    /** cross */
    public class_243 method_1036(class_243 v) {
        return new class_243(field_1351 * v.field_1350 - field_1350 * v.field_1351,
                field_1350 * v.field_1352 - field_1352 * v.field_1350,
                field_1352 * v.field_1351 - field_1351 * v.field_1352);
    }

    /** lengthSqr */
    public double method_1027() { return method_1026(this); }

    /** length */
    public double method_1033() { return Math.sqrt(method_1027()); }

    /** normalize: zero for a (near) zero vector. */
    public class_243 method_1029() {
        double length = method_1033();
        // This scales by the reciprocal of the length, while Minecraft's Vec3 divides each
        // coordinate by the length, so a result can differ from it in the last bit.
        return length < 1.0E-4 ? field_1353 : method_1021(1.0 / length);
    }

    /** distanceTo */
    public double method_1022(class_243 v) { return Math.sqrt(method_1025(v)); }

    /** distanceToSqr */
    public double method_1025(class_243 v) { return method_1020(v).method_1027(); }

    /** horizontalDistance */
    public double method_37267() { return Math.sqrt(method_37268()); }

    /** horizontalDistanceSqr */
    public double method_37268() { return field_1352 * field_1352 + field_1350 * field_1350; }

    /** lerp towards target by delta */
    public class_243 method_35590(class_243 target, double delta) { return method_1019(target.method_1020(this).method_1021(delta)); }

    @Override public boolean equals(Object o) {
        return o instanceof class_243 v && Double.compare(v.field_1352, field_1352) == 0
                && Double.compare(v.field_1351, field_1351) == 0 && Double.compare(v.field_1350, field_1350) == 0;
    }

    @Override public int hashCode() {
        return Double.hashCode(field_1352) * 961 + Double.hashCode(field_1351) * 31 + Double.hashCode(field_1350);
    }

    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
