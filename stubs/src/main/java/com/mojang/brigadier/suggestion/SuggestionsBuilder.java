// Stand-in for Mojang Brigadier's SuggestionsBuilder (not served by any reachable registry).
package com.mojang.brigadier.suggestion;

import java.util.*;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }
    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(getRemaining()) && !result.contains(text)) result.add(text);
        return this;
    }
    /**
     * Keeps suggestions in the order suggest was called, where Brigadier's build sorts them
     * ignoring case.
     */
    public Suggestions build() { return new Suggestions(result); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
