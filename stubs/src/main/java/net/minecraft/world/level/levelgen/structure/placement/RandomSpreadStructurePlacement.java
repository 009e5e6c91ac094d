// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (host class; not the real source).
package net.minecraft.world.level.levelgen.structure.placement;

import java.util.Random;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** One start per square cell of spacing chunks, at a seeded spot at least separation chunks from the cell's far edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing, separation, salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int m_205003_() { return spacing; }

    /** getPotentialStructureChunk: the chunk the cell containing chunk (x, z) picks. */
    public ChunkPos m_227008_(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing), cellZ = Math.floorDiv(z, spacing);
        Random random = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + salt);
        int range = Math.max(1, spacing - separation);
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    /** isStructureChunk: the chunk is the one its cell picks. */
    public boolean m_255071_(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos p = m_227008_(state.seed(), x, z);
        return p.f_45578_ == x && p.f_45579_ == z;
    }
}
