// Stand-in for Minecraft's BlockPosArgument (intermediary class_2262): three whole coordinates, absolute or relative (~).
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2262 implements ArgumentType<class_2277.Coordinates> {
    private class_2262() {
    }

    /** blockPos */
    public static class_2262 method_9698() { return new class_2262(); }

    /** getLoadedBlockPos: the position, refused when the source's level has it unloaded. */
    public static class_2338 method_9696(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_243 at = context.getArgument(name, class_2277.Coordinates.class).resolve(context.getSource().method_9222());
        class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351, at.field_1350);
        // Only the loaded check is made; unlike the game, a position outside the world's height
        // bounds is not refused.
        if (!context.getSource().method_9225().method_22340(pos)) {
            throw new CommandSyntaxException("That position is not loaded", null, -1);
        }
        return pos;
    }

    @Override
    public class_2277.Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return class_2277.Coordinates.read(reader, true);
    }
}
