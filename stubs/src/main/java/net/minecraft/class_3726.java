// Stand-in for Minecraft's CollisionContext (intermediary class_3726): who a shape is asked for (nobody in particular here).
package net.minecraft;

public interface class_3726 {
    class_3726 EMPTY = new class_3726() {};

    /** empty */
    static class_3726 method_16194() { return EMPTY; }
}
