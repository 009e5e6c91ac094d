// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One choice of a template pool. */
public abstract class StructurePoolElement {
    /** getBoundingBox: where the element's blocks lie when placed at pos with the rotation. */
    public abstract BoundingBox m_214015_(StructureTemplateManager templates, BlockPos pos, Rotation rotation);
}
