package dev.dorrario.dreamshift.client;

import net.minecraft.class_310;

public final class DreamshiftClientReady {
    private DreamshiftClientReady() {
    }

    public static boolean isMinecraftReady() {
        return isMinecraftReady(class_310.method_1551());
    }

    /**
     * Ready means the player, the level and the network connection all exist.
     */
    public static boolean isMinecraftReady(class_310 minecraft) {
        return minecraft != null
                && minecraft.field_1724 != null
                && minecraft.field_1687 != null
                && minecraft.method_1562() != null;
    }

    /**
     * True once the player, level and connection exist and no Dreamshift transition mask is
     * active. This predicate does not create or load a client world.
     */
    public static boolean canUseImmersivePortalsClientWorlds() {
        return isMinecraftReady()
                && !DreamshiftTransitionMaskState.isMaskActive();
    }
}
