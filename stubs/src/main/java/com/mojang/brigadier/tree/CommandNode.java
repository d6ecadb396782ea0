// Stand-in for Mojang Brigadier's CommandNode (not served by any reachable registry): a literal or an argument with its children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A concrete class here; Brigadier's CommandNode is abstract, with literal, argument and root
 * subclasses.
 */
public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A literal node when type is null, else an argument node. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public ArgumentType<?> getType() { return type; }
    public boolean isLiteral() { return type == null; }
    public Command<S> getCommand() { return command; }
    public SuggestionProvider<S> getSuggestions() { return suggestions; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** A child of the same name is merged into the one already there, so several registrations can share a root. */
    public void addChild(CommandNode<S> node) {
        // Brigadier throws here when given a root node, while this stub takes any node.
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> child : node.getChildren()) old.addChild(child);
    }
}
