// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects pieces while a structure is planned. */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    /** Host use: adds a piece. */
    public void add(StructurePiece piece) { pieces.add(piece); }

    public PiecesContainer m_192780_() { return new PiecesContainer(List.copyOf(pieces)); }

    /** offsetPiecesVertically. */
    public void m_192781_(int dy) { for (StructurePiece p : pieces) p.move(dy); }

    public boolean m_192797_() { return pieces.isEmpty(); }

    public BoundingBox m_192798_() {
        return BoundingBox.m_162388_(pieces.stream().map(StructurePiece::m_73547_).toList()).orElseThrow();
    }
}
