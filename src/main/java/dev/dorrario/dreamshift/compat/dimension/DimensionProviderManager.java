package dev.dorrario.dreamshift.compat.dimension;

/** Holds the one runtime dimension provider the platform supplies, created on first use. */
public final class DimensionProviderManager {
    private static DimensionProvider provider;

    private DimensionProviderManager() {
    }

    public static DimensionProvider get() {
        // Created on the first call and reused by every later call.
        if (provider == null) {
            provider = DimensionProviderPlatform.create();
        }
        return provider;
    }
}
