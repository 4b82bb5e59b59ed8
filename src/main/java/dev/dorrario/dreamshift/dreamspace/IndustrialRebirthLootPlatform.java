/*
 * Routes loot-table setup per platform; Architectury's @ExpectPlatform binds init to the matching
 * platform Impl class.
 */
package dev.dorrario.dreamshift.dreamspace;

import dev.architectury.injectables.annotations.ExpectPlatform;
import dev.dorrario.dreamshift.dreamspace.fabric.IndustrialRebirthLootPlatformImpl;

/** Dispatches the platform-specific vanilla loot-table mutation. */
public final class IndustrialRebirthLootPlatform {
    private IndustrialRebirthLootPlatform() {
    }

    @ExpectPlatform
    public static void init() {
        IndustrialRebirthLootPlatformImpl.init();
    }
}
