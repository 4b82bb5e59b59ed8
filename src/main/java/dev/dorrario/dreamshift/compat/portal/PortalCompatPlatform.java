/*
 * Static factory for the portal bridge; the Architectury ExpectPlatform annotation routes create
 * to the platform-specific implementation.
 */
package dev.dorrario.dreamshift.compat.portal;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.dorrario.dreamshift.compat.portal.fabric.PortalCompatPlatformImpl;

/**
 * Architectury-routed factory.
 */
public final class PortalCompatPlatform {
    private PortalCompatPlatform() {
    }

    @ExpectPlatform
    public static DreamshiftPortalCompat create() {
        return PortalCompatPlatformImpl.create();
    }
}
