// Stand-in for Minecraft's ProgressScreen (intermediary class_435): shown during a level transfer; draws nothing.
package net.minecraft;

public class class_435 extends class_437 {
    public class_435() {
        super(class_333.field_18967);
    }
}
