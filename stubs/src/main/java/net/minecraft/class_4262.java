// Stand-in for Minecraft's AbstractGlassBlock (intermediary class_4262): only what Dreamshift calls.
package net.minecraft;

public class class_4262 extends class_2248 {
    public class_4262(class_4970.class_2251 properties) {
        super(properties.method_22488());
    }
}
