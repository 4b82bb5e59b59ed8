// Stand-in for Minecraft's StairBlock (intermediary class_2510): only what Dreamshift calls.
package net.minecraft;

import java.util.Map;

public class class_2510 extends class_2248 {
    public static final class_2753 field_11571 = class_2741.field_12481; // FACING

    public class_2510(class_2680 baseState, class_4970.class_2251 properties) {
        super(properties);
        // Only FACING is defined and baseState is ignored; the game's stairs also have half, shape
        // and waterlogged, and take behaviour from baseState.
        method_9590(stateFor(Map.of(field_11571, class_2350.field_11043)));
    }
}
