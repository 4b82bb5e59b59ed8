// Stand-in for Minecraft's block state Property (intermediary class_2769): only what Dreamshift calls.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected class_2769(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public Class<T> method_11902() { return valueClass; } // getValueClass

    public List<T> method_11898() { return values; } // getPossibleValues

    // getValue(String): the value a saved block state (a structure palette) spells so; empty for one this property lacks.
    public Optional<T> method_11900(String name) {
        return values.stream().filter(value -> value.toString().equals(name)).findFirst();
    }

    /**
     * Equality here is identity, while Minecraft compares the name and the value class.
     */
    @Override public String toString() { return name; }
}
