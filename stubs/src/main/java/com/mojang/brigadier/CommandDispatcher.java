// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses an input line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    /**
     * Brigadier's root is a RootCommandNode of built nodes; here the tree stays as builders.
     */
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Brigadier's register returns the built literal node; this returns nothing.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    // Host-side: runs one command line (without the leading '/') as the source.
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = walk(root, new StringReader(input), source, new HashMap<>(), true);
        return match.node().getCommand().run(new CommandContext<>(source, input, match.arguments()));
    }

    private record Match<S>(ArgumentBuilder<S, ?> node, Map<String, Object> arguments) {
    }

    // Depth-first over the children the source may use, literals before arguments; a branch that
    // fails further on falls back to its next sibling. The failure that got furthest is reported.
    private Match<S> walk(ArgumentBuilder<S, ?> node, StringReader reader, S source, Map<String, Object> arguments,
                          boolean needCommand) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (needCommand && (node == root || node.getCommand() == null)) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
            return new Match<>(node, arguments);
        }
        if (node != root) reader.skip(); // the space that ends the previous argument
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        // Brigadier tries only the literal whose name matches the next word when one does. Falling
        // back from a matched literal to an argument sibling happens only in this stub.
        for (ArgumentBuilder<S, ?> child : node.getArguments().stream()
                .sorted(Comparator.comparing(c -> c instanceof RequiredArgumentBuilder)).toList()) {
            if (!child.getRequirement().test(source)) continue;
            reader.setCursor(start);
            Map<String, Object> branch = new HashMap<>(arguments);
            try {
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    branch.put(argument.getName(), argument.getType().parse(reader));
                } else if (!reader.readWord().equals(child.getName())) {
                    throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                            reader.getString(), start);
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
                return walk(child, reader, source, branch, needCommand);
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
            }
        }
        if (failure != null) throw failure;
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                reader.getString(), start);
    }
}
