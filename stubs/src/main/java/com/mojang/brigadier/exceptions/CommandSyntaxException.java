// Stand-in for Mojang Brigadier's CommandSyntaxException (not served by any reachable registry).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes plain text, whereas Brigadier's constructor takes an exception type and a Message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
