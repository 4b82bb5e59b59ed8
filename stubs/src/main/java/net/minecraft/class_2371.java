// Stand-in for Minecraft's NonNullList (intermediary class_2371): only what Dreamshift calls.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class class_2371<E> extends AbstractList<E> {
    private final List<E> items;
    private final E defaultValue;

    private class_2371(List<E> items, E defaultValue) {
        this.items = items;
        this.defaultValue = defaultValue;
    }

    /** withSize: a fixed-size list filled with the default, which clear() puts back. */
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, defaultValue)), defaultValue);
    }

    @Override public E get(int index) { return items.get(index); }

    @Override public E set(int index, E value) { return items.set(index, Objects.requireNonNull(value)); }

    @Override public int size() { return items.size(); }

    @Override public void clear() { Collections.fill(items, defaultValue); }
}
