/*
 * Returns a template's block list for placement, narrowed by a TemplateBlockIndex when the
 * placement settings allow it. The index is built from the source list on the first call that
 * needs it and reused afterwards, using double-checked locking on a volatile field. In every other
 * case the full source list is returned unchanged.
 */
package com.welneto.colosseum;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Builds a {@link TemplateBlockIndex} for a shared template on first use. */
public final class LazyTemplateBlockIndex {
         private final List<StructureTemplate.StructureBlockInfo> source;
         /**
          * volatile so a thread that sees a non-null index also sees it fully constructed.
          */
         private volatile TemplateBlockIndex index;

         public LazyTemplateBlockIndex(List<StructureTemplate.StructureBlockInfo> source) {
                  this.source = source;
         }

         public List<StructureTemplate.StructureBlockInfo> select(BlockPos origin, StructurePlaceSettings settings) {
                  if (settings.m_74409_() == null || source.isEmpty()) return source;
                  // Any processor other than exactly these two types falls back to the full list.
                  for (StructureProcessor processor : settings.m_74411_()) {
                           // Exact class comparison, so subclasses of these two processors also
                           // get the full list.
                           if (processor.getClass() != BlockIgnoreProcessor.class && processor.getClass() != JigsawReplacementProcessor.class) return source;
                  }
                  // Read once into a local so the fast path does a single volatile read.
                  TemplateBlockIndex ready = index;
                  if (ready == null) {
                           synchronized (this) {
                                    ready = index;
                                    if (ready == null) index = ready = new TemplateBlockIndex(source);
                           }
                  }
                  return ready.select(origin, settings);
         }
}
