/*
 * Null-object portal bridge: one shared instance reports itself unavailable, answers false to
 * every query and creation request, and ignores create and remove calls, so callers can always
 * hold a bridge without null checks.
 */
package dev.dorrario.dreamshift.compat.portal;

import dev.dorrario.dreamshift.slippage.SlippageDestination;
import dev.dorrario.dreamshift.slippage.SlippageFace;

import java.util.UUID;

import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;

/**
 * Used when no native portal support is available.
 */
public final class NoopPortalCompat implements DreamshiftPortalCompat {
    /**
     * The only instance; the private constructor below keeps any other from being built.
     */
    public static final NoopPortalCompat INSTANCE = new NoopPortalCompat();

    private NoopPortalCompat() {
    }

    @Override
    public String implementationName() {
        // Fixed name, in place of the interface default that reads it from getClass.
        return "NoopPortalCompat";
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void createSlippagePortal(class_3218 source, SlippageFace anchor, SlippageDestination destination) {
    }

    @Override
    public boolean createDreamspacePortal(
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

    @Override
    public void removeSlippagePortal(UUID slippageId) {
    }

    @Override
    public boolean isPortalOpen(UUID slippageId) {
        return false;
    }
}
