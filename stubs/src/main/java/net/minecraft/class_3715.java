// Stand-in for Minecraft's LecternBlock (intermediary class_3715): a facing lectern that may hold a book.
package net.minecraft;

import java.util.Map;

public class class_3715 extends class_2248 {
    public static final class_2753 field_16404 = class_2741.field_12481; // FACING
    public static final class_2746 field_17366 = class_2741.field_17393; // HAS_BOOK

    public class_3715(class_4970.class_2251 properties) {
        super(properties);
        method_9590(stateFor(Map.of(field_16404, class_2350.field_11043, field_17366, false)));
        withBlockEntity(class_3722::new);
    }
}
