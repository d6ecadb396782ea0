// Stand-in for Mojang Brigadier's ArgumentBuilder (not served by any reachable registry).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S,T>> {
    protected final List<CommandNode<S>> children = new ArrayList<>();
    protected Command<S> command;
    protected Predicate<S> requirement = s -> true;

    @SuppressWarnings("unchecked")
    private T self() { return (T) this; }

    public T then(ArgumentBuilder<S,?> child) { children.add(child.build()); return self(); }
    public T executes(Command<S> command) { this.command = command; return self(); }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return self(); }

    public abstract CommandNode<S> build();

    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : children) node.addChild(child);
        return node;
    }
}
