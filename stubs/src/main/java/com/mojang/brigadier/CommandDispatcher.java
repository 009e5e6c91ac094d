// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (library class; not the real source).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses command text down the tree (a word that names a literal child takes that literal, else the
 * argument children are tried in order), then runs the command of the node where the input ends.
 */
public class CommandDispatcher<S> {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command, see below for error";
    public static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a literal tree; a second tree with the same name is merged into the first. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Where parsing got to: the last node matched, the arguments, the cursor, and the error that stopped it. */
    private record Parsed<S>(CommandNode<S> node, Map<String, Object> args, int cursor, CommandSyntaxException error) {}

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> args, S source) {
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        String word = reader.getRemaining().split(" ", -1)[0];
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) candidates.add(literal);
        else for (CommandNode<S> c : node.getChildren()) if (c instanceof ArgumentCommandNode<S, ?> && c.canUse(source)) candidates.add(c);
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : candidates) {
            StringReader r = new StringReader(reader.getString());
            r.setCursor(start);
            Map<String, Object> a = new HashMap<>(args);
            try {
                if (child instanceof LiteralCommandNode<S> lit) r.setCursor(start + lit.getLiteral().length());
                else a.put(child.getName(), ((ArgumentCommandNode<S, ?>) child).getType().parse(r));
                if (r.canRead() && r.peek() != ' ') throw r.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                errors.add(e);
                continue;
            }
            if (!r.canRead()) return new Parsed<>(child, a, r.getCursor(), null);
            r.skip();
            return parse(child, r, a, source);
        }
        CommandSyntaxException error = errors.size() == 1 ? errors.get(0)
                : new CommandSyntaxException(node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, reader.getString(), start);
        return new Parsed<>(node, args, start, error);
    }

    /** Parses and runs the input (no leading slash); the command's result, or the parse error. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> p = parse(root, new StringReader(input), new HashMap<>(), source);
        if (p.error() != null) throw p.error();
        if (p.node().getCommand() == null) throw new CommandSyntaxException(UNKNOWN_COMMAND, input, p.cursor());
        return p.node().getCommand().run(new CommandContext<>(source, input, p.args()));
    }

    /** Completions for the last word of the input: matching literals and the arguments' suggestion providers. */
    public List<String> getCompletionSuggestions(String input, S source) {
        int split = input.lastIndexOf(' ') + 1;
        CommandNode<S> node = root;
        Map<String, Object> args = new HashMap<>();
        if (split > 0) {
            Parsed<S> p = parse(root, new StringReader(input.substring(0, split - 1)), args, source);
            if (p.error() != null) return List.of();
            node = p.node();
            args = p.args();
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, split);
        List<String> out = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) {
            if (!c.canUse(source)) continue;
            if (c instanceof LiteralCommandNode<S> lit) {
                if (lit.getLiteral().startsWith(builder.getRemaining())) out.add(lit.getLiteral());
            } else if (c instanceof ArgumentCommandNode<S, ?> arg && arg.getCustomSuggestions() != null) {
                try {
                    out.addAll(arg.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, args), new SuggestionsBuilder(input, split)).join().getList());
                } catch (CommandSyntaxException ignored) {}
            }
        }
        return out;
    }
}
