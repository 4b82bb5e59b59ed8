package dev.dorrario.dreamshift.slip;

/** What started a slip; logged by name and used to pick the world and the entry path. */
public enum SlipReason {
    /**
     * Logged by name, so renaming a constant changes the log output.
     */
    RANDOM,
    VOID_FALL,
    COMMAND,
    SLIPPAGE,
    STRUCTURE_TRIGGER,
    FRACTURED_TOOL
}
