// Stand-in for Minecraft's InteractionResult (intermediary class_1269): only what Dreamshift calls.
package net.minecraft;

/**
 * Lacks Minecraft's CONSUME_PARTIAL.
 */
public enum class_1269 {
    field_5812("SUCCESS"),
    field_21466("CONSUME"),
    field_5811("PASS"),
    field_5814("FAIL");

    private final String meaning; // host-side: what the host prints for a result

    class_1269(String meaning) { this.meaning = meaning; }

    @Override public String toString() { return meaning; }

    /** sidedSuccess: the client side swings (SUCCESS), the server side just consumes the action. */
    public static class_1269 method_29236(boolean clientSide) {
        return clientSide ? field_5812 : field_21466;
    }
}
