// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart (host class; not the real source).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** A planned structure: its kind, chunk, and pieces. */
public class StructureStart {
    /** The marker for "no structure here". */
    public static final StructureStart f_73561_ = new StructureStart(null, new ChunkPos(0, 0), 0, new PiecesContainer(List.of()));

    @Nullable private final Structure structure;
    private final ChunkPos chunk;
    private final PiecesContainer pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunk, int references, PiecesContainer pieces) {
        this.structure = structure;
        this.chunk = chunk;
        this.pieces = pieces;
    }

    public boolean m_73603_() { return !pieces.f_192741_().isEmpty(); }
    public List<StructurePiece> m_73602_() { return pieces.f_192741_(); }
    public Structure m_226861_() { return structure; }
    public ChunkPos m_163625_() { return chunk; }

    public BoundingBox m_73601_() {
        return BoundingBox.m_162388_(pieces.f_192741_().stream().map(StructurePiece::m_73547_).toList())
            .orElse(new BoundingBox(0, 0, 0, 0, 0, 0));
    }
    public BoundingBox getBoundingBox() { return m_73601_(); }

    /** loadStaticStart: saved starts carry pieces this host cannot rebuild, so none is read back. */
    @Nullable
    public static StructureStart m_226857_(StructurePieceSerializationContext context, CompoundTag tag, long seed) { return null; }
}
