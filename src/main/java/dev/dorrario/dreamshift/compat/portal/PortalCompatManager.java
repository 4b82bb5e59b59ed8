package dev.dorrario.dreamshift.compat.portal;

/** Holds the one portal bridge the platform provides, created on first use. */
public final class PortalCompatManager {
    private static DreamshiftPortalCompat compat;

    private PortalCompatManager() {
    }

    public static DreamshiftPortalCompat get() {
        // The platform is asked only once; the same bridge answers every later call.
        if (compat == null) {
            compat = PortalCompatPlatform.create();
        }
        return compat;
    }

    /** True when a native portal mod can carry players through slippage faces seamlessly. */
    public static boolean isSeamlessPortalsAvailable() {
        return get().isAvailable();
    }
}
