/*
 * TerrainCarverGuard.protect is called at the head of the noise generator's carver step with the
 * region, structure manager, chunk and carving step. The hook never cancels, so the vanilla
 * carvers still run on the same chunk afterwards.
 */
package com.welneto.mixin;

import com.welneto.colosseum.TerrainCarverGuard;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link TerrainCarverGuard} protect structure sites in a chunk before the carvers run on it.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class StructureCarverMixin {

    /**
     * Injecting at HEAD puts the guard ahead of any carving of this chunk for this step. Seed,
     * random state and biomes are taken only to match the target signature.
     */
    @Inject(method = "applyCarvers", at = @At("HEAD"))
    private void bks$retainSiteSurface(WorldGenRegion region, long seed, RandomState random, BiomeManager biomes,
                                       StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step,
                                       CallbackInfo callback) {
        TerrainCarverGuard.protect(region, structures, chunk, step);
    }
}
