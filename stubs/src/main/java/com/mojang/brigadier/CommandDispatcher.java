// Brigadier stand-in: the command tree, and running a typed line through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs the line (without its slash) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            node = step(node, reader, arguments);
            if (reader.canRead()) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace at: " + reader.getRemaining());
                reader.skip();
            }
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: /" + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Matches the next part of the line against the node's children: literals first. */
    private CommandNode<S> step(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() == null) {
                if (reader.readUnquotedString().equals(child.getName())) return child;
                reader.setCursor(start);
            }
        }
        CommandSyntaxException error = null;
        // Only the first argument child that parses is kept, and the rest of the line is never
        // retried against another child. Brigadier instead follows each candidate to the end and
        // keeps the best parse.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getType() != null) {
                try {
                    arguments.put(child.getName(), child.getType().parse(reader));
                    return child;
                } catch (CommandSyntaxException e) {
                    error = e;
                    reader.setCursor(start);
                }
            }
        }
        throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command at: " + reader.getRemaining());
    }
}
