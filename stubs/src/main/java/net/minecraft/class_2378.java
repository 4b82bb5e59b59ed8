// Stand-in for Minecraft's Registry (intermediary class_2378): only what Dreamshift calls.
package net.minecraft;

import java.util.Optional;

public interface class_2378<T> extends Iterable<T> {
    /** getKey: the id of a registered value, null when it is not registered. */
    class_2960 method_10221(T value);

    /** get: the value registered under an id, null when none is. */
    T method_10223(class_2960 id);

    /** containsKey */
    boolean method_10250(class_2960 id);

    /** getOptional */
    default Optional<T> method_17966(class_2960 id) { return Optional.ofNullable(method_10223(id)); }

    /** getHolderOrThrow */
    class_6880<T> method_40290(class_5321<T> key);
}
