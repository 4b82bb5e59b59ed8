// Stand-in for Minecraft's Holder (intermediary class_6880): only what Dreamshift calls.
package net.minecraft;

public interface class_6880<T> {
    /** host-side: the value held (registry holders read it from their registry). */
    T value();
}
