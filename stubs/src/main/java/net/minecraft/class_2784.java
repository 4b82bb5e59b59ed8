// Stand-in for Minecraft's WorldBorder (intermediary class_2784): a square border around a center.
package net.minecraft;

import java.util.List;

public class class_2784 {
    private double centerX, centerZ;
    private double size = 5.9999968E7;

    /** host-side: moves and resizes the border. */
    public void set(double centerX, double centerZ, double size) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
    }

    /**
     * The edges are not clamped here, unlike Minecraft, which keeps them within its absolute
     * maximum border size.
     */
    private double minX() { return centerX - size / 2; }
    private double maxX() { return centerX + size / 2; }
    private double minZ() { return centerZ - size / 2; }
    private double maxZ() { return centerZ + size / 2; }

    /** isWithinBounds */
    public boolean method_11952(class_2338 pos) {
        return pos.method_10263() + 1 > minX() && pos.method_10263() < maxX() && pos.method_10260() + 1 > minZ() && pos.method_10260() < maxZ();
    }

    /** isInsideCloseToBorder: the entity is inside while the box reaches past an edge. */
    public boolean method_39459(class_1297 entity, class_238 box) {
        double x = entity.method_23317(), z = entity.method_23321();
        boolean inside = x > minX() && x < maxX() && z > minZ() && z < maxZ();
        return inside && (box.field_1323 < minX() || box.field_1320 > maxX() || box.field_1321 < minZ() || box.field_1324 > maxZ());
    }

    /** getCollisionShape: everything outside the border, as four slabs. */
    public class_265 method_17903() {
        double far = 3.0E7 + size, y = 1.0E7;
        return new class_265(List.of(
                new class_238(minX() - far, -y, minZ() - far, minX(), y, maxZ() + far),
                new class_238(maxX(), -y, minZ() - far, maxX() + far, y, maxZ() + far),
                new class_238(minX(), -y, minZ() - far, maxX(), y, minZ()),
                new class_238(minX(), -y, maxZ(), maxX(), y, maxZ() + far)));
    }
}
