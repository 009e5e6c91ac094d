// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (library class; not the real source).
package com.mojang.brigadier.exceptions;

/** A command that could not be parsed or run: the message, and where in the input it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String rawMessage) { this(rawMessage, null, -1); }

    public String getRawMessage() { return rawMessage; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** Up to ten characters before the error, then the marker: "...ed 11<--[HERE]"; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }

    @Override public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
