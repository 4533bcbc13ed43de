package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's CommandDispatcher: keeps the registered command tree and runs typed
 * input through it.
 */
public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>(null, null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Walks the tree one space-separated word at a time and runs the command of the last node.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S> node = root;
        for (String word : input.trim().split(" +")) {
            node = node.child(word, context);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }
}
