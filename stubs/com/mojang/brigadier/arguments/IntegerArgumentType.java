package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's IntegerArgumentType: an integer argument within a range.
 */
public record IntegerArgumentType(int minimum, int maximum) {
    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    public Integer parse(String word) throws CommandSyntaxException {
        int value;
        try {
            value = Integer.parseInt(word);
        } catch (NumberFormatException exception) {
            throw new CommandSyntaxException("Expected integer, found " + word);
        }
        // An out-of-range value gives one message here, where Brigadier gives separate too-low and
        // too-high errors.
        if (value < minimum || value > maximum) {
            throw new CommandSyntaxException("Integer must be between " + minimum + " and " + maximum + ", found " + value);
        }
        return value;
    }
}
