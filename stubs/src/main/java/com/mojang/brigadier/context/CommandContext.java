// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (library class; not the real source).
package com.mojang.brigadier.context;

import java.util.Map;

/** The source and the parsed arguments of one command run. */
public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }

    public <V> V getArgument(String name, Class<V> type) {
        Object v = arguments.get(name);
        if (v == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Any primitive class passes here whatever the stored value is, while Brigadier throws
        // IllegalArgumentException unless the value fits the wrapper type.
        if (!type.isInstance(v) && !(type.isPrimitive() || boxed(type).isInstance(v)))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + v.getClass().getSimpleName() + ", not " + type);
        @SuppressWarnings("unchecked") V out = (V) v;
        return out;
    }

    private static Class<?> boxed(Class<?> t) { return t == int.class ? Integer.class : t == double.class ? Double.class : t == boolean.class ? Boolean.class : t; }
}
