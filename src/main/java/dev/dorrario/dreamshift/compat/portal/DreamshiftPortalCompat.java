package dev.dorrario.dreamshift.compat.portal;

import dev.dorrario.dreamshift.slippage.SlippageDestination;
import dev.dorrario.dreamshift.slippage.SlippageFace;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Common bridge for optional native Portal support.
 */
public interface DreamshiftPortalCompat {
    /**
     * Defaults to the runtime class's simple name, so each implementation reports itself without
     * overriding.
     */
    default String implementationName() {
        return getClass().getSimpleName();
    }

    boolean isAvailable();

    void createSlippagePortal(
            class_3218 source,
            SlippageFace anchor,
            SlippageDestination destination
    );

    /**
     * Returns false when the provider cannot build a free-standing portal; callers treat that as
     * not created.
     */
    default boolean createDreamspacePortal(
            class_3218 source,
            UUID portalId,
            class_243 anchor,
            class_2350 facing,
            double width,
            double height,
            SlippageDestination destination
    ) {
        return false;
    }

    /**
     * Providers that need server context should also override the two-argument overload, which
     * falls back here.
     */
    void removeSlippagePortal(UUID slippageId);

    /**
     * Removes a portal using its server context. By default this falls back to the id-only method.
     */
    default void removeSlippagePortal(MinecraftServer server, UUID slippageId) {
        removeSlippagePortal(slippageId);
    }

    /**
     * Reports false for unknown ids as well as closed portals in the no-op case.
     */
    boolean isPortalOpen(UUID slippageId);

    /**
     * Releases a hold on a slippage destination dimension. Does nothing by default.
     */
    default void releaseSlippageDestination(class_5321<class_1937> destinationDimension) {
    }

    /**
     * Lets a portal provider perform the level transfer itself. Returns false when not handled.
     */
    default boolean teleportPlayer(
            class_3222 player,
            class_3218 level,
            class_243 feetPosition,
            float yaw,
            float pitch
    ) {
        // False tells the caller to perform the level transfer itself.
        return false;
    }
}
