// Stand-in for Minecraft's Attribute (intermediary class_1320): only what Dreamshift calls.
package net.minecraft;

public class class_1320 {
    private final String name;
    private final double defaultValue;
    private final double min;
    private final double max;

    // Host-side: Attributes declares its entries through this.
    public class_1320(String name, double defaultValue, double min, double max) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    // Host-side: the value an attribute takes when a builder names it without one, and its range.
    public double defaultValue() { return defaultValue; }
    public double sanitize(double value) { return Math.max(min, Math.min(max, value)); }

    @Override public String toString() { return "Attribute[" + name + "]"; }
}
