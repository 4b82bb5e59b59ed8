package dev.dorrario.dreamshift.slip;

/**
 * The screen effect the client shows over a transfer. Sent as an enum ordinal, so client and
 * server must keep the same order.
 */
public enum DreamshiftTransitionVisual {
    MASK,
    /**
     * New visuals go at the end so existing ordinals keep their meaning.
     */
    GLITCH
}
