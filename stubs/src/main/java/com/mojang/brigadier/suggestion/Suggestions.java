// Stand-in for Mojang Brigadier's Suggestions (not served by any reachable registry); suggestions are plain texts here.
package com.mojang.brigadier.suggestion;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }
    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }
    @Override public String toString() { return "Suggestions" + list; }
}
