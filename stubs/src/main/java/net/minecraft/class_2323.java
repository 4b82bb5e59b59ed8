// Stand-in for Minecraft's DoorBlock (intermediary class_2323): only what Dreamshift calls.
package net.minecraft;

import java.util.Map;

public class class_2323 extends class_2248 {
    public static final class_2753 field_10938 = class_2741.field_12481; // FACING
    public static final class_2746 field_10945 = class_2741.field_12537; // OPEN
    public static final class_2754<class_2756> field_10946 = class_2741.field_12533; // HALF
    public static final class_2746 field_10940 = class_2741.field_12484; // POWERED
    private static final double THICKNESS = 3.0 / 16.0;

    private final class_8177 type;

    public class_2323(class_4970.class_2251 properties, class_8177 type) {
        super(properties.method_22488());
        this.type = type;
        method_9590(stateFor(Map.of(field_10938, class_2350.field_11043, field_10945, false,
                field_10946, class_2756.field_12607, field_10940, false)));
    }

    // use: a click swaps OPEN on both halves (the stand-in's set types all open by hand).
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // Every door opens by hand here; Minecraft refuses when the set type forbids it.
        boolean open = !state.method_11654(field_10945);
        level.method_8652(pos, state.method_11657(field_10945, open), 10);
        class_2338 otherPos = state.method_11654(field_10946) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
        class_2680 other = level.method_8320(otherPos);
        if (other.method_27852(this) && other.method_11654(field_10946) != state.method_11654(field_10946)) {
            level.method_8652(otherPos, other.method_11657(field_10945, open), 10);
        }
        return class_1269.method_29236(level.method_8608());
    }

    // getShape: a thin panel on the side away from its facing when closed, swung to the side when open.
    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        class_2350 facing = state.method_11654(field_10938);
        // Open always means the clockwise side here; Minecraft picks the side by its hinge
        // property.
        class_2350 side = state.method_11654(field_10945) ? facing.method_10170() : facing.method_10153();
        return switch (side) {
            case field_11043 -> class_259.method_1081(0, 0, 0, 1, 1, THICKNESS);
            case field_11035 -> class_259.method_1081(0, 0, 1 - THICKNESS, 1, 1, 1);
            case field_11039 -> class_259.method_1081(0, 0, 0, THICKNESS, 1, 1);
            default -> class_259.method_1081(1 - THICKNESS, 0, 0, 1, 1, 1);
        };
    }

    // canSurvive: the lower half stands on a sturdy top face, the upper half on its lower half.
    @Override
    public boolean method_9558(class_2680 state, class_4538 level, class_2338 pos) {
        class_2338 below = pos.method_10074();
        class_2680 belowState = level.method_8320(below);
        return state.method_11654(field_10946) == class_2756.field_12607
                ? belowState.method_26206(level, below, class_2350.field_11036)
                : belowState.method_27852(this);
    }
}
