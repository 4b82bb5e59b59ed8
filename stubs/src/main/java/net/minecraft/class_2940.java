// Stand-in for Minecraft's EntityDataAccessor (intermediary class_2940): only what Dreamshift calls.
package net.minecraft;

public class class_2940<T> {
    private final int id;
    private final class_2941<T> serializer;

    public class_2940(int id, class_2941<T> serializer) {
        this.id = id;
        this.serializer = serializer;
    }

    // Host-side: the slot number within its entity class chain.
    public int id() { return id; }

    @Override public boolean equals(Object o) { return o instanceof class_2940<?> other && other.id == id; }

    @Override public int hashCode() { return id; }

    @Override public String toString() { return "EntityDataAccessor[" + id + "]"; }
}
