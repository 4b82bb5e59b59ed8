// Stand-in for Minecraft's IronBarsBlock (intermediary class_2389): only what Dreamshift calls.
package net.minecraft;

/**
 * Has none of the side connection properties Minecraft's bars carry.
 */
public class class_2389 extends class_2248 {
    public class_2389(class_4970.class_2251 properties) {
        super(properties.method_22488());
    }
}
