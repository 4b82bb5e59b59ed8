// Stand-in for Minecraft's ServerLevelAccessor (intermediary class_5425): only what Dreamshift calls.
package net.minecraft;

public interface class_5425 extends class_4538 {
    /** getLevel */
    class_3218 method_8410();
}
