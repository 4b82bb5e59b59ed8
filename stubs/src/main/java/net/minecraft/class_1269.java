// Stand-in for Minecraft's InteractionResult (intermediary class_1269): only what Dreamshift calls.
package net.minecraft;

public enum class_1269 {
    field_5812,  // SUCCESS
    field_21466, // CONSUME
    field_5811;  // PASS

    /** sidedSuccess: the client side swings (SUCCESS), the server side just consumes the action. */
    public static class_1269 method_29236(boolean clientSide) {
        return clientSide ? field_5812 : field_21466;
    }
}
