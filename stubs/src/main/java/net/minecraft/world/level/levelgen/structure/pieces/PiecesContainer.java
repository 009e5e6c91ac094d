// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pieces of a start. */
public record PiecesContainer(List<StructurePiece> f_192741_) {}
