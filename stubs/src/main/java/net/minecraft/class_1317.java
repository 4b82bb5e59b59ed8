// Stand-in for Minecraft's SpawnPlacements (intermediary class_1317): only what Dreamshift calls.
package net.minecraft;

public class class_1317 {
    /**
     * checkSpawnRules (the mixin's target): whether a mob of the type may spawn at pos. No per-type
     * rules are registered here, so every type takes the on-ground rule: something under its feet.
     */
    public static <T extends class_1297> boolean checkSpawnRules(class_1299<T> type, class_5425 level, class_3730 spawnType, class_2338 pos, class_5819 random) {
        // Minecraft lets types with no rule registered spawn anywhere; this wants a solid block
        // below.
        return !level.method_8410().method_8320(pos.method_10074()).method_26215();
    }
}
