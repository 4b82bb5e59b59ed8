// Stand-in for Brigadier's ArgumentBuilder: a command tree node (literal or argument), kept by the dispatcher as the tree itself.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract String getName();

    // A child with the name of an existing one is merged into it, as re-registering a command does.
    public T then(ArgumentBuilder<S, ?> argument) {
        ArgumentBuilder<S, ?> existing = arguments.get(argument.getName());
        // A same-named child of another kind replaces the old one; Brigadier merges by name alone.
        if (existing == null || existing.getClass() != argument.getClass()) {
            arguments.put(argument.getName(), argument);
        } else {
            if (argument.command != null) existing.command = argument.command;
            argument.arguments.values().forEach(existing::then);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Collection<ArgumentBuilder<S, ?>> getArguments() { return arguments.values(); }
    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
}
