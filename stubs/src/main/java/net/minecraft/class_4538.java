// Stand-in for Minecraft's LevelReader (intermediary class_4538): chunk, height and collision queries.
package net.minecraft;

public interface class_4538 extends class_1922 {
    /** hasChunkAt */
    boolean method_22340(class_2338 pos);

    /** getMinBuildHeight */
    int method_31607();

    /** getMaxBuildHeight */
    int method_31600();

    /** getHeight: the y above the highest motion-blocking block of the column, or the minimum height. */
    int method_8624(class_2902.class_2903 type, int x, int z);

    /** canSeeSky: nothing motion-blocking above the position. */
    default boolean method_8311(class_2338 pos) {
        // Minecraft tests sky light here; this stub uses the heightmap.
        return pos.method_10264() >= method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260());
    }

    /** noCollision: no block collision shape inside the box. */
    boolean method_8587(class_1297 entity, class_238 box);

    /** containsAnyLiquid */
    boolean method_22345(class_238 box);

    /** isOutsideBuildHeight (added by H6 for the client level) */
    default boolean method_31601(int y) {
        return y < method_31607() || y >= method_31600();
    }
}
