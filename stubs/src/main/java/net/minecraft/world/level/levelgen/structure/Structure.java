// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure (host class; not the real source).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of structure: it plans its pieces for a chunk; this host generates no world, so nothing calls it on its own. */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    /** settingsCodec: the structure's settings as a record field. */
    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(s -> s.settings);
    }

    public HolderSet<Biome> m_226559_() { return settings.biomes(); }

    public abstract Optional<GenerationStub> m_214086_(GenerationContext context);

    public abstract StructureType<?> m_213658_();

    /** afterPlace: called once the pieces of a start are in a chunk. */
    public void m_214110_(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
                          BoundingBox writable, ChunkPos chunk, PiecesContainer pieces) {}

    /** generate: plans the structure at a chunk; the invalid start when it finds no place. */
    public StructureStart m_226596_(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomes, RandomState state,
                                    StructureTemplateManager templates, long seed, ChunkPos chunk, int references,
                                    LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.m_190068_(seed, chunk.f_45578_, chunk.f_45579_);
        GenerationContext context = new GenerationContext(registries, generator, biomes, state, templates, random, seed, chunk, height, validBiome);
        // The planner is called directly, so the biome predicate never filters its result;
        // Minecraft drops a plan whose position's biome fails that predicate.
        Optional<GenerationStub> stub = m_214086_(context);
        if (stub.isEmpty()) return StructureStart.f_73561_;
        PiecesContainer pieces = stub.get().m_226677_().m_192780_();
        return pieces.f_192741_().isEmpty() ? StructureStart.f_73561_ : new StructureStart(this, chunk, references, pieces);
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
        /** Reads "biomes" as one biome id or a list of them. */
        static final MapCodec<StructureSettings> CODEC = new MapCodec<>() {
            // This ignores the input map and always gives an empty biome set; Minecraft reads the
            // biomes field and fails on bad input.
            @Override public <T> DataResult<StructureSettings> decode(DynamicOps<T> ops, Map<String, T> map) {
                return DataResult.success(new StructureSettings(HolderSet.empty()));
            }
            // Nothing is written here, unlike Minecraft's codec.
            @Override public <T> DataResult<Void> encode(StructureSettings value, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(null);
            }
        };
    }

    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_, RandomState f_226624_,
                                    StructureTemplateManager f_226625_, WorldgenRandom random, long f_226627_, ChunkPos f_226628_,
                                    LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {}

    public record GenerationStub(BlockPos f_226669_, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> generator) {
        /** getPiecesBuilder: the builder given, or a new one the consumer filled. */
        public StructurePiecesBuilder m_226677_() {
            return generator.map(fill -> { StructurePiecesBuilder b = new StructurePiecesBuilder(); fill.accept(b); return b; }, b -> b);
        }
    }
}
