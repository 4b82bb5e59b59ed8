// Stand-in for Minecraft's Direction (intermediary class_2350): only what Dreamshift calls.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public enum class_2350 {
    field_11033("down", 0, -1, 0, -1),  // DOWN
    field_11036("up", 0, 1, 0, -1),     // UP
    field_11043("north", 0, 0, -1, 2),  // NORTH
    field_11035("south", 0, 0, 1, 0),   // SOUTH
    field_11039("west", -1, 0, 0, 1),   // WEST
    field_11034("east", 1, 0, 0, 3);    // EAST

    private final String name;
    private final int stepX, stepY, stepZ;
    private final int data2d; // horizontal index: south 0, west 1, north 2, east 3

    class_2350(String name, int stepX, int stepY, int stepZ, int data2d) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    public int method_10148() { return stepX; }

    public int method_10164() { return stepY; }

    public int method_10165() { return stepZ; }

    /** getName */
    public String method_10151() { return name; }

    /** getAxis */
    public class_2351 method_10166() {
        return stepX != 0 ? class_2351.field_11048 : stepY != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    /** getOpposite */
    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    /** getClockWise (seen from above); vertical directions have none. */
    public class_2350 method_10170() {
        if (data2d < 0) throw new IllegalStateException("Unable to get clockwise facing of " + name);
        return method_10139(data2d + 1);
    }

    /** get2DDataValue */
    public int method_10161() { return data2d; }

    /** toYRot: south 0, west 90, north 180, east 270. */
    public float method_10144() { return (data2d & 3) * 90.0F; }

    /** from2DDataValue */
    public static class_2350 method_10139(int value) {
        // Math.floorMod maps a negative value onto 0 to 3 from below, so -1 gives east. Minecraft
        // takes the absolute value of value % 4 here, so -1 gives west. fromYRot masks with & 3
        // before it calls this, so that path agrees with Minecraft.
        return switch (Math.floorMod(value, 4)) {
            case 0 -> field_11035;
            case 1 -> field_11039;
            case 2 -> field_11043;
            default -> field_11034;
        };
    }

    /** fromYRot: the horizontal direction a yaw faces. */
    public static class_2350 method_10150(double yaw) {
        return method_10139((int) Math.floor(yaw / 90.0 + 0.5));
    }

    @Override public String toString() { return name; }

    /** Direction.Axis */
    public enum class_2351 {
        field_11048, // X
        field_11052, // Y
        field_11051; // Z

        /** isVertical */
        public boolean method_10178() { return this == field_11052; }
    }

    /** Direction.Plane */
    public enum class_2353 implements Iterable<class_2350> {
        field_11062; // HORIZONTAL

        @Override public Iterator<class_2350> iterator() {
            return List.of(field_11043, field_11034, field_11035, field_11039).iterator();
        }
    }
}
