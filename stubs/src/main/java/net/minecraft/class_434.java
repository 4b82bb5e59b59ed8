// Stand-in for Minecraft's ReceivingLevelScreen (intermediary class_434): shown while a level loads; draws nothing.
package net.minecraft;

public class class_434 extends class_437 {
    public class_434() {
        super(class_333.field_18967);
    }
}
