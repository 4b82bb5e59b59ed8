// Stand-in for Minecraft's VoxelShape (intermediary class_265): a shape as a list of boxes.
package net.minecraft;

import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** isEmpty */
    public boolean method_1110() { return boxes.isEmpty(); }

    /** toAabbs: the boxes, relative to the shape's origin. */
    public List<class_238> method_1090() { return boxes; }

    /** bounds: the box enclosing every part of the shape. */
    public class_238 method_1107() {
        // Throws IllegalStateException here; the game throws UnsupportedOperationException with
        // the same message.
        if (boxes.isEmpty()) throw new IllegalStateException("No bounds for empty shape.");
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (class_238 b : boxes) {
            x0 = Math.min(x0, b.field_1323); y0 = Math.min(y0, b.field_1322); z0 = Math.min(z0, b.field_1321);
            x1 = Math.max(x1, b.field_1320); y1 = Math.max(y1, b.field_1325); z1 = Math.max(z1, b.field_1324);
        }
        return new class_238(x0, y0, z0, x1, y1, z1);
    }

    /** clip: the nearest face the segment enters, with the shape placed at pos; null when it misses. */
    public class_3965 method_1092(class_243 from, class_243 to, class_2338 pos) {
        double[] d = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
        double[] o = {from.field_1352 - pos.method_10263(), from.field_1351 - pos.method_10264(), from.field_1350 - pos.method_10260()};
        double best = Double.MAX_VALUE;
        int bestAxis = -1;
        for (class_238 b : boxes) {
            double[] min = {b.field_1323, b.field_1322, b.field_1321}, max = {b.field_1320, b.field_1325, b.field_1324};
            double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
            int axis = -1;
            for (int a = 0; a < 3 && near <= far; a++) {
                if (d[a] == 0) {
                    if (o[a] < min[a] || o[a] > max[a]) far = Double.NEGATIVE_INFINITY;
                    continue;
                }
                double t1 = (min[a] - o[a]) / d[a], t2 = (max[a] - o[a]) / d[a];
                if (Math.min(t1, t2) > near) { near = Math.min(t1, t2); axis = a; }
                far = Math.min(far, Math.max(t1, t2));
            }
            // A segment that starts inside the box, or never reaches it, does not hit it.
            if (axis >= 0 && near <= far && near >= 0 && near <= 1 && near < best) { best = near; bestAxis = axis; }
        }
        // When the start lies inside, the game's clip reports a hit flagged inside; this returns
        // null.
        if (bestAxis < 0) return null;
        class_2350 face = switch (bestAxis) {
            case 0 -> d[0] > 0 ? class_2350.field_11039 : class_2350.field_11034;
            case 1 -> d[1] > 0 ? class_2350.field_11033 : class_2350.field_11036;
            default -> d[2] > 0 ? class_2350.field_11043 : class_2350.field_11035;
        };
        return new class_3965(from.method_1019(new class_243(d[0], d[1], d[2]).method_1021(best)), face, pos, false);
    }
}
