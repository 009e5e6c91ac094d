// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece (host class; not the real source).
package net.minecraft.world.level.levelgen.structure;

/** One part of a structure start, with its box. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox box) { this.boundingBox = box; }

    public BoundingBox m_73547_() { return boundingBox; }

    /** Host use: moves the piece up or down. */
    public void move(int dy) {
        boundingBox = new BoundingBox(boundingBox.m_162395_(), boundingBox.m_162396_() + dy, boundingBox.m_162398_(),
            boundingBox.m_162399_(), boundingBox.m_162400_() + dy, boundingBox.m_162401_());
    }
}
