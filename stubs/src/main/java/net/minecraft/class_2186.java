// Stand-in for Minecraft's EntityArgument (intermediary class_2186): only the single-player form, resolved against the server's players.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;

// Accepts a player's name or UUID, @s (the source) or @p (the nearest player).
public class class_2186 implements ArgumentType<class_2186.Selector> {
    private class_2186() {
    }

    /** player */
    public static class_2186 method_9305() { return new class_2186(); }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        class_2168 source = context.getSource();
        class_3222 found = switch (text) {
            case "@s" -> source.method_44023();
            case "@p" -> source.method_9225().method_18456().stream()
                    .min(Comparator.comparingDouble(p -> p.method_19538().method_1025(source.method_9222()))).orElse(null);
            default -> source.method_9211().method_3760().method_14571().stream()
                    .filter(p -> p.method_7334().getName().equalsIgnoreCase(text) || p.method_5667().toString().equals(text))
                    .findFirst().orElse(null);
        };
        if (found == null) throw new CommandSyntaxException("No player was found", null, -1);
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWord();
        // Unlike the game, @a, @e, @r and selectors with arguments such as @p[distance=..5] are
        // rejected.
        if (!text.matches("@[sp]|[A-Za-z0-9_]{1,16}|[0-9a-fA-F-]{36}")) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new Selector(text);
    }

    // The parsed text, resolved once the command runs (players may come and go in between).
    public record Selector(String text) {
    }
}
