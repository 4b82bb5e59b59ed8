package dev.dorrario.dreamshift.slippage;

/**
 * Lifecycle of a slippage face. Saved and sent as the ordinal, so new states go at the end.
 */
public enum SlippageState {
    DORMANT_PIXEL,
    WATCHED_SLIT,
    BREACHING,
    PORTAL_OPEN,
    DISABLED;

    /**
     * Cached once, since values() copies the array on every call.
     */
    private static final SlippageState[] VALUES = values();

    /** An ordinal out of range (a damaged save or a newer version's state) reads as DISABLED, so it never opens a portal. */
    public static SlippageState fromOrdinalSafe(byte ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : DISABLED;
    }
}
