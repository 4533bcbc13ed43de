package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's argument builders: one node of the command tree, either a literal word
 * or, when it has a type, a named integer argument.
 */
public class ArgumentBuilder<S> {
    private final String name;
    private final IntegerArgumentType type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, IntegerArgumentType type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that takes the word, skipping children whose requirement the source fails; an
     * argument child stores its parsed value in the context.
     */
    public ArgumentBuilder<S> child(String word, CommandContext<S> context) throws CommandSyntaxException {
        for (ArgumentBuilder<S> child : children) {
            if (!child.requirement.test(context.getSource())) {
                continue;
            }
            if (child.type != null) {
                context.putArgument(child.name, child.type.parse(word));
                return child;
            }
            if (child.name.equals(word)) {
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown or incomplete command at " + word);
    }
}
