// Stand-in for Mojang Brigadier's CommandDispatcher (not served by any reachable registry): a command tree and a line runner.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    /** Host: the tree's root; its children are the registered command roots. */
    public CommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a typed line (no leading slash) as the source. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = match(root, input, 0, new CommandContext<>(source, Map.of()));
        if (match.error != null) throw match.error;
        // Runs only the matched node's own command. Brigadier also follows redirects and forks,
        // which this stub does not do.
        return match.node.getCommand().run(match.context);
    }

    /** Completions for the last word of a partly typed line: the literals that start with it and the argument's own suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // This takes the raw line and the source, whereas Brigadier's method takes the
        // ParseResults returned by parse().
        int cut = input.lastIndexOf(' ') + 1;
        CommandNode<S> parent = root;
        CommandContext<S> context = new CommandContext<>(source, Map.of());
        if (cut > 0) {
            Match<S> match = match(root, input.substring(0, cut - 1), 0, context);
            if (match.node == null) return CompletableFuture.completedFuture(new Suggestions(java.util.List.of()));
            parent = match.node;
            context = match.context;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, cut);
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                if (child.isLiteral() && child.getName().startsWith(builder.getRemaining())) builder.suggest(child.getName());
                else if (!child.isLiteral() && child.getSuggestions() != null) child.getSuggestions().getSuggestions(context, builder);
            } catch (CommandSyntaxException ignored) {
                // no suggestions from that argument
            }
        }
        return builder.buildFuture();
    }

    /** The node a line leads to with its context, or the error that stops it. */
    private record Match<S>(CommandNode<S> node, CommandContext<S> context, CommandSyntaxException error) { }

    private Match<S> match(CommandNode<S> node, String input, int pos, CommandContext<S> context) {
        if (pos >= input.length()) {
            return node.getCommand() != null
                ? new Match<>(node, context, null)
                : new Match<>(node, context, new CommandSyntaxException("Unknown or incomplete command: " + input));
        }
        if (node != root) {
            if (input.charAt(pos) != ' ') return new Match<>(null, context, new CommandSyntaxException("Expected a space at position " + pos + ": " + input));
            pos++;
        }
        Match<S> failed = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.isLiteral() || !child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(pos);
            if (reader.readWord().equals(child.getName())) {
                Match<S> m = match(child, input, reader.getCursor(), context);
                if (m.error == null) return m;
                failed = m;
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(context.getSource())) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(pos);
            try {
                Object value = child.getType().parse(reader);
                Match<S> m = match(child, input, reader.getCursor(), context.with(child.getName(), value));
                if (m.error == null) return m;
                if (failed == null) failed = m;
            } catch (CommandSyntaxException e) {
                if (failed == null) failed = new Match<>(null, context, e);
            }
        }
        return failed != null ? failed : new Match<>(null, context, new CommandSyntaxException("Unknown or incomplete command: " + input));
    }
}
