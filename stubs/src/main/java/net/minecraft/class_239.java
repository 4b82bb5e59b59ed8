// Stand-in for Minecraft's HitResult (intermediary class_239): where a ray ended and what it hit.
package net.minecraft;

public abstract class class_239 {
    protected final class_243 location;

    protected class_239(class_243 location) {
        this.location = location;
    }

    /** getType */
    public abstract class_240 method_17783();

    /** getLocation */
    public class_243 method_17784() { return location; }

    /** HitResult.Type */
    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331  // ENTITY
    }
}
