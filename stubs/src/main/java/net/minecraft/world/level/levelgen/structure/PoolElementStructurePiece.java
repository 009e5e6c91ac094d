// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece (host class; not the real source).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

/** A piece made from one pool element placed at a position with a rotation. */
public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;
    private BlockPos position;
    private final Rotation rotation;

    public PoolElementStructurePiece(StructurePoolElement element, BlockPos position, Rotation rotation, BoundingBox box) {
        super(box);
        this.element = element;
        this.position = position;
        this.rotation = rotation;
    }

    public StructurePoolElement m_209918_() { return element; }
    public BlockPos m_72646_() { return position; }
    public Rotation m_6830_() { return rotation; }

    @Override public void move(int dy) {
        super.move(dy);
        position = position.m_6630_(dy);
    }
}
