// Stand-in for Mojang Brigadier's Command (not served by any reachable registry).
package com.mojang.brigadier;

public interface Command<S> {
    int SINGLE_SUCCESS = 1;
    int run(com.mojang.brigadier.context.CommandContext<S> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException;
}
