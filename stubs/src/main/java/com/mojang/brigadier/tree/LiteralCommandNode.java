// Stand-in for Mojang Brigadier's LiteralCommandNode (not served by any reachable registry).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, null, command, requirement, null);
    }
}
