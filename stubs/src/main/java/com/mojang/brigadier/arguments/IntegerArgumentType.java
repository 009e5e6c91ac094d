// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType (library class; not the real source).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses an int within an inclusive min and max range and resets the cursor when the value is out
 * of range; unlike Brigadier's class, there is no getMinimum or getMaximum.
 */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) { this.min = min; this.max = max; }

    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> ctx, String name) { return ctx.getArgument(name, int.class); }

    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        if (v < min) { reader.setCursor(start); throw reader.error("Integer must not be less than " + min + ", found " + v); }
        if (v > max) { reader.setCursor(start); throw reader.error("Integer must not be more than " + max + ", found " + v); }
        return v;
    }
}
