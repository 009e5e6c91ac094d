// Stand-in for Minecraft's net.minecraft.world.level.StructureManager (host class; not the real source).
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structure starts of a level's chunks; the flat world generates none, so there are none to find. */
public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    /** forWorldGenRegion. */
    public StructureManager m_220468_(WorldGenRegion region) { return new StructureManager(region); }

    /** getAllStructuresAt: structures whose references reach the position. */
    public Map<Structure, LongSet> m_220522_(BlockPos pos) { return Map.of(); }

    /** getStructureAt: the start of that structure containing the position. */
    public StructureStart m_220494_(BlockPos pos, Structure structure) { return StructureStart.f_73561_; }

    /** startsForStructure in a chunk. */
    public List<StructureStart> m_220477_(ChunkPos chunk, Predicate<Structure> test) { return List.of(); }
}
