// Stand-in for Minecraft's Inventory (intermediary class_1661): only what Dreamshift calls.
package net.minecraft;

import java.util.List;

// A player's inventory: 36 main slots (the first 9 the hotbar), 4 armor slots, the offhand.
public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // items
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);  // armor
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);  // offhand
    private final List<class_2371<class_1799>> compartments = List.of(field_7547, field_7548, field_7544);
    public final class_1657 field_7546; // player
    public int field_7545; // selected hotbar slot
    private int timesChanged;

    public class_1661(class_1657 player) { this.field_7546 = player; }

    @Override public int method_5439() { return field_7547.size() + field_7548.size() + field_7544.size(); }

    @Override public class_1799 method_5438(int slot) {
        for (class_2371<class_1799> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return class_1799.field_8037;
    }

    @Override public void method_5447(int slot, class_1799 stack) {
        for (class_2371<class_1799> list : compartments) {
            if (slot < list.size()) { list.set(slot, stack); return; }
            slot -= list.size();
        }
    }

    @Override public void method_5431() { timesChanged++; } // setChanged

    @Override public void method_5448() { compartments.forEach(List::clear); } // clearContent

    // add: tops up matching stacks in the main slots, then fills empty ones; the stack shrinks by
    // what went in, and the answer is whether all of it did.
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Minecraft first tops up the selected slot and the offhand; here only the main slots
        // count, in index order.
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < field_7547.size() && !stack.method_7960(); i++) {
                class_1799 slot = field_7547.get(i);
                if (pass == 0 && !slot.method_7960() && class_1799.method_31577(slot, stack)) {
                    int moved = Math.min(stack.method_7947(), slot.method_7914() - slot.method_7947());
                    if (moved > 0) {
                        slot.method_7933(moved);
                        stack.method_7934(moved);
                    }
                } else if (pass == 1 && slot.method_7960()) {
                    int moved = Math.min(stack.method_7947(), stack.method_7914());
                    field_7547.set(i, stack.method_7971(moved));
                }
            }
        }
        method_5431();
        return stack.method_7960();
    }
}
