// Stand-in for Mojang Brigadier's CommandContext (not served by any reachable registry): the source and the parsed arguments.
package com.mojang.brigadier.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public CommandContext<S> with(String name, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(arguments);
        more.put(name, value);
        return new CommandContext<>(source, more);
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        // A primitive class such as int.class never matches here, whereas Brigadier first maps it
        // to its wrapper type.
        if (!type.isInstance(value)) throw new IllegalArgumentException("No argument '" + name + "' of type " + type.getSimpleName());
        return type.cast(value);
    }
}
