// Stand-in for Minecraft's ChiseledBookShelfBlock (intermediary class_7714): only what Dreamshift calls.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_7714 extends class_2248 {
    public static final List<class_2746> field_41308 = List.of( // SLOT_OCCUPIED_PROPERTIES
            class_2746.method_11825("slot_0_occupied"), class_2746.method_11825("slot_1_occupied"),
            class_2746.method_11825("slot_2_occupied"), class_2746.method_11825("slot_3_occupied"),
            class_2746.method_11825("slot_4_occupied"), class_2746.method_11825("slot_5_occupied"));

    public class_7714(class_4970.class_2251 properties) {
        super(properties);
        Map<class_2769<?>, Comparable<?>> values = new HashMap<>();
        values.put(class_2741.field_12481, class_2350.field_11043);
        field_41308.forEach(slot -> values.put(slot, false));
        method_9590(stateFor(values));
    }
}
