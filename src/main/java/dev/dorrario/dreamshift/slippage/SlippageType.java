package dev.dorrario.dreamshift.slippage;

/** The look of a slippage face. Saved and sent as the ordinal, so new types go at the end. */
public enum SlippageType {
    PIXEL_SLIT;

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final SlippageType[] VALUES = values();

    /** An ordinal out of range reads as PIXEL_SLIT, the only type every version knows. */
    public static SlippageType fromOrdinalSafe(byte ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : PIXEL_SLIT;
    }
}
