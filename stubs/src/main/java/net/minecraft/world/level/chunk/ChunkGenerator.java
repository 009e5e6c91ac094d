// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (host class; not the real source).
package net.minecraft.world.level.chunk;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The world's shape: this host's one generator answers the flat layers of its overworld. */
public class ChunkGenerator {
    private final BiomeSource biomes = new BiomeSource();

    public BiomeSource m_62218_() { return biomes; }

    /** getSeaLevel. */
    public int m_6337_() { return 63; }

    /** getBaseColumn: the flat ground's layers from the bottom of the world up. */
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor height, RandomState state) {
        BlockState[] column = new BlockState[height.m_141928_()];
        for (int i = 0; i < column.length; i++) {
            int y = height.m_141937_() + i;
            column[i] = (y == -64 ? Blocks.BEDROCK : y < 60 ? Blocks.f_50069_ : y < 63 ? Blocks.f_50493_ : y == 63 ? Blocks.f_50440_ : Blocks.f_50016_).m_49966_();
        }
        return new NoiseColumn(height.m_141937_(), column);
    }

    /** createState: what structure placement needs to know (the seed). */
    public ChunkGeneratorStructureState m_255169_(HolderGetter<StructureSet> sets, RandomState state, long seed) {
        return new ChunkGeneratorStructureState(seed);
    }
}
