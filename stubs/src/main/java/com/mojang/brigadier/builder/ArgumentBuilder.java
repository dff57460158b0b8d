// Brigadier stand-in: builds a command node with its children and what it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Children are built only when this node is built, whereas Brigadier builds each child as then is
 * called, and these nodes get no requirement or redirect.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    protected abstract CommandNode<S> createNode(Command<S> command);

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = createNode(command);
        for (ArgumentBuilder<S, ?> child : children) node.addChild(child.build());
        return node;
    }
}
