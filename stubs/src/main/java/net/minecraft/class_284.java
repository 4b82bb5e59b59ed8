// Stand-in for Minecraft's Uniform (intermediary class_284): a named shader value.
package net.minecraft;

public class class_284 {
    private final String name;
    private float value;

    public class_284(String name) {
        this.name = name;
    }

    /** set */
    public void method_1251(float value) {
        this.value = value;
    }

    @Override public String toString() { return name + "=" + value; }
}
