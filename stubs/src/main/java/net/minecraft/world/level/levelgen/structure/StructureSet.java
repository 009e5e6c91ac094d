// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet (host class; not the real source).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement, with weights. */
public record StructureSet(List<StructureSelectionEntry> f_210003_, StructurePlacement f_210004_) {
    public record StructureSelectionEntry(Holder<Structure> f_210026_, int f_210027_) {}
}
