// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Jigsaw assembly of pool elements. World generation is not rebuilt on this host, so nothing is assembled. */
public class JigsawPlacement {
    public static Optional<Structure.GenerationStub> m_227238_(Structure.GenerationContext context, Holder<StructureTemplatePool> startPool,
                                                              Optional<ResourceLocation> startJigsaw, int depth, BlockPos pos,
                                                              boolean expand, Optional<Heightmap.Types> heightmap, int maxDistance) {
        return Optional.empty();
    }
}
