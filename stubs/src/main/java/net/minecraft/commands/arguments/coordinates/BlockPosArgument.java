// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument (host class; not the real source).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** A block position: three integers, each may be relative (~, ~n). */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    /** getLoadedBlockPos: the position, checked against the build height. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        BlockPos pos = ctx.getArgument(name, Coordinates.class).m_119568_(ctx.getSource());
        // Only Y from -64 to 319 is checked; the game also rejects unloaded positions and uses the
        // level's own bounds.
        if (pos.m_123342_() < -64 || pos.m_123342_() >= 320) throw new CommandSyntaxException("Out of the world");
        return pos;
    }

    @Override public Coordinates parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        double[] v = new double[3];
        boolean[] rel = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!r.canRead() || r.peek() != ' ') { r.setCursor(start); throw r.error("Incomplete (expected 3 coordinates)"); }
                r.skip();
            }
            // Any ^ is refused, so local coordinates, which the game accepts, never parse.
            if (r.canRead() && r.peek() == '^') throw r.error("Cannot mix world & local coordinates (everything must either use ^ or not)");
            if (r.canRead() && r.peek() == '~') {
                rel[i] = true;
                r.skip();
                if (!r.canRead() || r.peek() == ' ') continue;
                v[i] = r.readDouble();
            } else {
                if (!r.canRead() || r.peek() == ' ') throw r.error("Expected integer");
                v[i] = r.readInt();
            }
        }
        return new Coordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2]);
    }
}
