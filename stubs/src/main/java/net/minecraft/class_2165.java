// Stand-in for Minecraft's CommandSource (intermediary class_2165): where a command's output goes.
package net.minecraft;

public interface class_2165 {
    /** sendSystemMessage */
    void method_43496(class_2561 message);

    // Named as the mod's mixins name them. A source takes all feedback unless it says otherwise.
    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }

    default boolean shouldInformAdmins() { return true; }
}
