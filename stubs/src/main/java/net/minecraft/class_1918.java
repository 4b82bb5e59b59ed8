// Stand-in for Minecraft's BaseCommandBlock (intermediary class_1918): the command a command block holds, and its output.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

// Members the mod's mixin names only by their Mojang names carry those names.
public abstract class class_1918 implements class_2165 {
    private String command = "";
    private int successCount;
    private class_2561 lastOutput;

    /** getLevel */
    public abstract class_3218 method_8293();

    // Host-side: where the block (or minecart) is; its commands run from there.
    public abstract class_243 position();

    /** getCommand */
    public String method_8289() { return command; }

    // Runs the command as the block (permission 2) when the server allows command blocks.
    public boolean performCommand(class_1937 level) {
        // The level argument is unused in this stub, unlike Minecraft, which returns false on the
        // client or on a second run within one tick.
        class_3218 own = method_8293();
        MinecraftServer server = own.method_8503();
        successCount = 0;
        if (server.isCommandBlockEnabled() && !command.isEmpty()) {
            lastOutput = null;
            class_2168 source = new class_2168(this, position(), new class_241(0.0F, 0.0F), own, 2, server, null);
            successCount = server.method_3734().method_44252(source, command);
        }
        return true;
    }

    /** A command block keeps the last message as its output. */
    public void sendSystemMessage(class_2561 message) { lastOutput = message; }

    /** sendSystemMessage under its intermediary name. */
    @Override
    public void method_43496(class_2561 message) { sendSystemMessage(message); }

    // Declared here because the mod's mixin injects into them on this class: a block takes all feedback.
    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }
}
