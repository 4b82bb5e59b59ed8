// Stand-in for Minecraft's BlockHitResult (intermediary class_3965): a ray's hit on a block face, or a miss.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 direction;
    private final class_2338 blockPos;
    private final boolean miss;

    public class_3965(class_243 location, class_2350 direction, class_2338 blockPos, boolean inside) {
        // inside is dropped here. The game's BlockHitResult keeps it for isInside.
        this(location, direction, blockPos, false, inside);
    }

    private class_3965(class_243 location, class_2350 direction, class_2338 blockPos, boolean miss, boolean inside) {
        super(location);
        this.direction = direction;
        this.blockPos = blockPos;
        this.miss = miss;
    }

    /** miss */
    public static class_3965 method_17778(class_243 location, class_2350 direction, class_2338 pos) {
        return new class_3965(location, direction, pos, true, false);
    }

    /** getBlockPos */
    public class_2338 method_17777() { return blockPos; }

    /** getDirection: the face that was hit. */
    public class_2350 method_17780() { return direction; }

    @Override public class_240 method_17783() { return miss ? class_240.field_1333 : class_240.field_1332; }
}
