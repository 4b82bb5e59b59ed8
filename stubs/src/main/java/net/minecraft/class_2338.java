// Stand-in for Minecraft's BlockPos (intermediary class_2338): only what Dreamshift calls.
package net.minecraft;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class class_2338 extends class_2382 {
    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** containing(x, y, z): the block holding a point. */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** containing(Position) */
    public static class_2338 method_49638(class_243 pos) {
        return method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    // asLong packing: 26 bits x, 26 bits z, 12 bits y.
    /** asLong */
    public long method_10063() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    /** of(long) */
    public static class_2338 method_10092(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    /** immutable */
    public class_2338 method_10062() { return this; }

    /** offset(dx, dy, dz) */
    public class_2338 method_10069(int dx, int dy, int dz) { return new class_2338(x + dx, y + dy, z + dz); }

    /** offset(Vec3i) */
    public class_2338 method_10081(class_2382 d) { return method_10069(d.x, d.y, d.z); }

    /** above */
    public class_2338 method_10084() { return method_10069(0, 1, 0); }

    /** above(n) */
    public class_2338 method_10086(int n) { return method_10069(0, n, 0); }

    /** below */
    public class_2338 method_10074() { return method_10069(0, -1, 0); }

    /** below(n) */
    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); }

    /** north */
    public class_2338 method_10095() { return method_10069(0, 0, -1); }

    /** south */
    public class_2338 method_10072() { return method_10069(0, 0, 1); }

    /** east */
    public class_2338 method_10078() { return method_10069(1, 0, 0); }

    /** west */
    public class_2338 method_10067() { return method_10069(-1, 0, 0); }

    /** relative(Direction) */
    public class_2338 method_10093(class_2350 d) { return method_10079(d, 1); }

    /** relative(Direction, n) */
    public class_2338 method_10079(class_2350 d, int n) {
        return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n);
    }

    /** betweenClosed: every position of the box the two corners span, x fastest, then y, then z. */
    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        int minX = Math.min(a.x, b.x), minY = Math.min(a.y, b.y), minZ = Math.min(a.z, b.z);
        int sx = Math.abs(a.x - b.x) + 1, sy = Math.abs(a.y - b.y) + 1, sz = Math.abs(a.z - b.z) + 1;
        long count = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            long i;
            @Override public boolean hasNext() { return i < count; }
            @Override public class_2338 next() {
                if (i >= count) throw new NoSuchElementException();
                long n = i++;
                // Each step builds a new position, unlike Minecraft's betweenClosed, which hands
                // back one MutableBlockPos that it moves on every step. Code written against this
                // stub can therefore keep the positions it gets without calling immutable(), which
                // would not hold with the real class.
                return new class_2338(minX + (int) (n % sx), minY + (int) (n / sx % sy), minZ + (int) (n / sx / sy));
            }
        };
    }

    /** BlockPos.MutableBlockPos */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        /** set(x, y, z) */
        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        /** setY */
        public class_2339 method_33098(int y) { this.y = y; return this; }

        @Override public class_2338 method_10062() { return new class_2338(x, y, z); }
    }
}
