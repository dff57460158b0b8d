// Brigadier stand-in: one node of the command tree, a literal word or a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class CommandNode<S> {
    private final String name;
    @Nullable
    private final ArgumentType<?> type;
    @Nullable
    private Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    /** A literal node when type is null. */
    public CommandNode(String name, @Nullable ArgumentType<?> type, @Nullable Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public ArgumentType<?> getType() {
        return type;
    }

    @Nullable
    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    /** Adds a child, merging it into an existing literal of the same name. */
    public void addChild(CommandNode<S> child) {
        for (CommandNode<S> existing : children) {
            if (existing.type == null && child.type == null && existing.name.equals(child.name)) {
                if (child.command != null) existing.command = child.command;
                for (CommandNode<S> grandchild : child.children) existing.addChild(grandchild);
                return;
            }
        }
        children.add(child);
    }
}
