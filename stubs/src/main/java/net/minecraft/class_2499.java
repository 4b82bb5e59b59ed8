// Stand-in for Minecraft's ListTag (intermediary class_2499): only what Dreamshift calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();

    public class_2499() {
    }

    /** host-side: the type id of the elements, 0 while empty (NBT lists hold one type). */
    public byte elementType() { return items.isEmpty() ? 0 : items.get(0).typeId(); }

    /** getCompound(index): an empty compound when the element is missing or not a compound. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    private void check(class_2520 tag) {
        if (tag == null) throw new NullPointerException("null tag in a list");
        byte type = elementType();
        // Throws IllegalArgumentException here, where the game's ListTag throws
        // UnsupportedOperationException with this message.
        if (type != 0 && tag.typeId() != type)
            throw new IllegalArgumentException("Trying to add tag of type " + tag.typeId() + " to list of " + type);
    }

    @Override public class_2520 get(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }

    @Override public class_2520 set(int index, class_2520 tag) {
        if (items.size() > 1) check(tag);
        return items.set(index, tag);
    }

    @Override public void add(int index, class_2520 tag) {
        check(tag);
        items.add(index, tag);
    }

    @Override public class_2520 remove(int index) { return items.remove(index); }

    @Override public byte typeId() { return 9; }

    @Override public class_2499 copyTag() {
        class_2499 copy = new class_2499();
        for (class_2520 tag : items) copy.items.add(tag.copyTag());
        return copy;
    }
}
