// Stand-in for Minecraft's AttributeInstance (intermediary class_1324): only what Dreamshift calls.
package net.minecraft;

public class class_1324 {
    private final class_1320 attribute;
    private double baseValue;

    public class_1324(class_1320 attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** setBaseValue */
    public void method_6192(double value) { this.baseValue = value; }

    // Host-side: modifiers are not modelled, so the value is the base clamped to the attribute's range.
    public double getValue() { return attribute.sanitize(baseValue); }
}
