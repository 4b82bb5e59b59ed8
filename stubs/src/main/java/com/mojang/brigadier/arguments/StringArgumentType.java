// Stand-in for Brigadier's StringArgumentType: only the single-word and greedy forms Dreamshift uses.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy; // a greedy string takes the rest of the line, ':' and spaces included

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() { return new StringArgumentType(false); }

    public static StringArgumentType greedyString() { return new StringArgumentType(true); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = greedy ? reader.getRemaining() : reader.readUnquotedString();
        // An empty word throws here, but Brigadier's own parse returns the empty string.
        if (word.isEmpty()) throw new CommandSyntaxException("Expected a word", reader.getString(), start);
        reader.setCursor(start + word.length());
        return word;
    }
}
