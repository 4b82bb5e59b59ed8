// Stand-in for Minecraft's Vec3Argument (intermediary class_2277): three coordinates, absolute or relative (~) to the source.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// A whole-number x or z means the block's centre.
public class class_2277 implements ArgumentType<class_2277.Coordinates> {
    private class_2277() {
    }

    /** vec3 */
    public static class_2277 method_9737() { return new class_2277(); }

    /** getVec3 */
    public static class_243 method_9736(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().method_9222());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Coordinates.read(reader, false);
    }

    // Shared with BlockPosArgument, which takes whole numbers only.
    public record Coordinates(double[] values, boolean[] relative) {
        static Coordinates read(StringReader reader, boolean integers) throws CommandSyntaxException {
            double[] values = new double[3];
            boolean[] relative = new boolean[3];
            for (int axis = 0; axis < 3; axis++) {
                if (axis > 0) {
                    if (!reader.canRead() || reader.peek() != ' ') {
                        throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
                    }
                    reader.skip();
                }
                int start = reader.getCursor();
                // Only ~ is read; the game's local ^ coordinates are not accepted here.
                relative[axis] = reader.canRead() && reader.peek() == '~';
                if (relative[axis]) reader.skip();
                String number = reader.readUnquotedString();
                if (number.isEmpty() && relative[axis]) continue;
                try {
                    // With integers set, a relative offset must be whole too, so ~0.5 is refused,
                    // where the game's block positions take a decimal offset after ~.
                    values[axis] = integers ? Integer.parseInt(number) : Double.parseDouble(number);
                } catch (NumberFormatException e) {
                    throw new CommandSyntaxException("Invalid coordinate '" + number + "'", reader.getString(), start);
                }
                if (!integers && !relative[axis] && axis != 1 && !number.contains(".")) values[axis] += 0.5;
            }
            return new Coordinates(values, relative);
        }

        class_243 resolve(class_243 origin) {
            return new class_243(values[0] + (relative[0] ? origin.field_1352 : 0), values[1] + (relative[1] ? origin.field_1351 : 0),
                    values[2] + (relative[2] ? origin.field_1350 : 0));
        }
    }
}
