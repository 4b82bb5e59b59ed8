// Stand-in for Minecraft's CubeListBuilder (intermediary class_5606): records the boxes of a part.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5606 {
    /** One box: texture origin, corner and size in model pixels. */
    record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {
    }

    final List<Cube> cubes = new ArrayList<>();
    private int u;
    private int v;

    /** create */
    public static class_5606 method_32108() {
        return new class_5606();
    }

    /** texOffs */
    public class_5606 method_32101(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /** addBox */
    public class_5606 method_32097(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new Cube(u, v, x, y, z, width, height, depth));
        return this;
    }
}
