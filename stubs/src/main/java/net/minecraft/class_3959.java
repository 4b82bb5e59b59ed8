// Stand-in for Minecraft's ClipContext (intermediary class_3959): the segment and shape mode of a ray cast.
package net.minecraft;

public class class_3959 {
    final class_243 from;
    final class_243 to;

    /**
     * block, fluid and entity are dropped, unlike in the game's ClipContext.
     */
    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
        this.from = from;
        this.to = to;
    }

    // Both modes use the collision shape: the stand-in blocks have one shape for outline and collision.
    class_265 shape(class_2680 state, class_1922 level, class_2338 pos) {
        return state.method_26220(level, pos);
    }

    /** ClipContext.Fluid */
    public enum class_242 {
        field_1348 // NONE
    }

    /** ClipContext.Block */
    public enum class_3960 {
        field_17558, // COLLIDER
        field_17559  // OUTLINE
    }
}
