// Stand-in for Minecraft's CommandSourceStack (intermediary class_2168): who runs a command, with what permission, where, and where feedback goes.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final class_2165 field_9819; // the output
    private final class_3218 field_9828; // the level
    private final class_243 position;
    private final class_241 rotation;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final class_1297 entity;

    // Host-side constructor; entity may be null (console, command block).
    public class_2168(class_2165 source, class_243 position, class_241 rotation, class_3218 level, int permissionLevel,
                      MinecraftServer server, class_1297 entity) {
        this.field_9819 = source;
        this.position = position;
        this.rotation = rotation;
        this.field_9828 = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
    }

    // Host-side: a player running commands; feedback goes to the player as system messages.
    public static class_2168 forPlayer(class_3222 player, int permissionLevel) {
        return new class_2168(player::method_43496, player.method_19538(), new class_241(player.method_36455(), player.method_36454()),
                player.method_51469(), permissionLevel, player.method_5682(), player);
    }

    /** hasPermission */
    public boolean method_9259(int level) { return permissionLevel >= level; }

    /** getServer */
    public MinecraftServer method_9211() { return server; }

    /** getLevel */
    public class_3218 method_9225() { return field_9828; }

    /** getEntity */
    public class_1297 method_9228() { return entity; }

    /** getPlayer: null when the source is not a player. */
    public class_3222 method_44023() { return entity instanceof class_3222 player ? player : null; }

    /** getPlayerOrException */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        // The game throws its translatable not-a-player error; this stub gives fixed English text.
        throw new CommandSyntaxException("A player is required to run this command here", null, -1);
    }

    /** getPosition */
    public class_243 method_9222() { return position; }

    /** getRotation: x pitch, y yaw. */
    public class_241 method_9210() { return rotation; }

    // The mixin injects into sendSuccess, sendFailure and sendSystemMessage under these names; the
    // intermediary names below call them.
    // Telling other operators about a success is left out: the host runs one player.
    public void sendSuccess(Supplier<class_2561> message, boolean allowLogging) {
        if (field_9819.acceptsSuccess()) field_9819.method_43496(message.get());
    }

    public void sendFailure(class_2561 message) {
        // Unlike the game, the message is not styled red, and there is no silent flag to mute it.
        if (field_9819.acceptsFailure()) field_9819.method_43496(message);
    }

    public void sendSystemMessage(class_2561 message) { field_9819.method_43496(message); }

    public void method_9226(Supplier<class_2561> message, boolean allowLogging) { sendSuccess(message, allowLogging); }

    public void method_9213(class_2561 message) { sendFailure(message); }
}
