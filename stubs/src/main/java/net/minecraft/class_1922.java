// Stand-in for Minecraft's BlockGetter (intermediary class_1922): block states, block entities and ray casts.
package net.minecraft;

public interface class_1922 {
    /** getBlockState: air where nothing was set. */
    class_2680 method_8320(class_2338 pos);

    /** getBlockEntity: null when the position holds none. */
    class_2586 method_8321(class_2338 pos);

    /** clip: walks the blocks along the segment and returns the first shape face hit, else a MISS. */
    default class_3965 method_17742(class_3959 context) {
        class_243 from = context.from, to = context.to;
        int x = (int) Math.floor(from.field_1352), y = (int) Math.floor(from.field_1351), z = (int) Math.floor(from.field_1350);
        int endX = (int) Math.floor(to.field_1352), endY = (int) Math.floor(to.field_1351), endZ = (int) Math.floor(to.field_1350);
        double dx = to.field_1352 - from.field_1352, dy = to.field_1351 - from.field_1351, dz = to.field_1350 - from.field_1350;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = boundary(from.field_1352, x, dx), ty = boundary(from.field_1351, y, dy), tz = boundary(from.field_1350, z, dz);
        double ddx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx), ddy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy), ddz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i <= steps; i++) {
            class_2338 pos = new class_2338(x, y, z);
            class_3965 hit = context.shape(method_8320(pos), this, pos).method_1092(from, to, pos);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) { x += sx; tx += ddx; }
            else if (ty <= tz) { y += sy; ty += ddy; }
            else { z += sz; tz += ddz; }
        }
        class_2350 facing = class_2350.field_11036;
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz)) facing = dx > 0 ? class_2350.field_11039 : class_2350.field_11034;
        else if (Math.abs(dz) >= Math.abs(dy)) facing = dz > 0 ? class_2350.field_11043 : class_2350.field_11035;
        else if (dy > 0) facing = class_2350.field_11033;
        return class_3965.method_17778(to, facing, class_2338.method_49638(to));
    }

    // Fraction of the segment until it first crosses a block boundary on one axis.
    private static double boundary(double start, int cell, double delta) {
        if (delta > 0) return (cell + 1 - start) / delta;
        if (delta < 0) return (start - cell) / -delta;
        return Double.MAX_VALUE;
    }
}
