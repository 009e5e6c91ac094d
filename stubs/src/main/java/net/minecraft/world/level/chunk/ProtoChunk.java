// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk (host class; not the real source).
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.GenerationStep;

/** A chunk still being generated (never made by this host), with a carving mask per carving step. */
public class ProtoChunk extends ChunkAccess {
    private final Map<GenerationStep.Carving, CarvingMask> masks = new EnumMap<>(GenerationStep.Carving.class);

    public ProtoChunk(ChunkPos pos, BlockGetter blocks) { super(pos, blocks); }

    /** getOrCreateCarvingMask. */
    public CarvingMask m_183613_(GenerationStep.Carving step) { return masks.computeIfAbsent(step, s -> new CarvingMask()); }
}
