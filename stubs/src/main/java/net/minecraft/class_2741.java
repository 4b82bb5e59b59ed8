// Stand-in for Minecraft's BlockStateProperties (intermediary class_2741): the properties the stand-in blocks share.
package net.minecraft;

public class class_2741 {
    public static final class_2746 field_12537 = class_2746.method_11825("open"); // OPEN
    public static final class_2746 field_12484 = class_2746.method_11825("powered"); // POWERED
    public static final class_2746 field_17393 = class_2746.method_11825("has_book"); // HAS_BOOK
    public static final class_2753 field_12481 = class_2753.method_11844("facing", class_2350.class_2353.field_11062); // HORIZONTAL_FACING
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class); // DOUBLE_BLOCK_HALF
}
