package dev.dorrario.dreamshift.compat.portal.fabric;

import dev.dorrario.dreamshift.compat.portal.DreamshiftPortalCompat;
import dev.dorrario.dreamshift.compat.portal.NoopPortalCompat;

/**
 * Only its static create() is used; the private constructor keeps it from being instantiated.
 */
public final class PortalCompatPlatformImpl {
    private PortalCompatPlatformImpl() {
    }

    /**
     * This build bundles no bridge to a Fabric portal mod, so every install gets the no-op compat
     * and slippage falls back to its own legacy entry.
     */
    public static DreamshiftPortalCompat create() {
        return NoopPortalCompat.INSTANCE;
    }
}
