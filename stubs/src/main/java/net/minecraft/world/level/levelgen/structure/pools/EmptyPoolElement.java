// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** The element that places nothing: an empty box at its position. */
public class EmptyPoolElement extends StructurePoolElement {
    @Override public BoundingBox m_214015_(StructureTemplateManager templates, BlockPos pos, Rotation rotation) {
        return new BoundingBox(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
}
