// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator (host class; not the real source).
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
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

    /** The features the flat world's biomes place: none. */
    private static final List<PlacedFeature> FEATURES = List.of();

    /** applyBiomeDecoration: places each feature of the chunk's biomes from the chunk's corner. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        ChunkPos pos = chunk.m_7697_();
        BlockPos origin = new BlockPos(pos.m_45604_(), level.m_141937_(), pos.m_45605_());
        RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ ChunkPos.m_45589_(pos.f_45578_, pos.f_45579_));
        for (PlacedFeature feature : FEATURES) feature.m_226377_(level, this, random, origin);
    }

    /** createReferences: looks for structure starts within eight chunks whose box reaches this chunk;
     *  the flat world's chunks hold no starts, so nothing is referenced. */
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {
        ChunkPos pos = chunk.m_7697_();
        for (int x = pos.f_45578_ - 8; x <= pos.f_45578_ + 8; x++)
            for (int z = pos.f_45579_ - 8; z <= pos.f_45579_ + 8; z++)
                if (level.m_7232_(x, z)) level.m_6325_(x, z).m_6633_();
    }

    /** createState: what structure placement needs to know (the seed). */
    public ChunkGeneratorStructureState m_255169_(HolderGetter<StructureSet> sets, RandomState state, long seed) {
        return new ChunkGeneratorStructureState(seed);
    }
}
